/*
 * Writes a validation-error report as an ISO-8859-1 XML document through one StAX writer kept in
 * fields, so calls must follow the document's nesting. startDocument opens the file and the root
 * element, general errors or an IdDoc header and retenedor blocks are appended, and endDocument
 * closes the root and the stream. A retenedor block is opened by empiezaErrorRetenedor, gets one
 * errorRetenido call per retenido with errors, and is closed by endErrorRetenedor. Per-retenedor
 * counters and flags decide whether the general codes R9001 to R9004 are written once or skipped.
 * Every write is flushed, and stream errors are only logged.
 */
package es.selbezo.pret.c200.c242.util;

import es.selbezo.pret.c200.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c200.api.staxi.IEscribirError;
import es.selbezo.pret.c200.imp.bean.PerceptorBeanImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.SAXParseException;

/**
 * La clase EscribirFicheroError es la encargada de gestionar la escritura del fichero
 * de errores.
 *
 */
public class EscribirFicheroError implements IEscribirError {


    private static final long serialVersionUID = 1L;
    private static final String DESCENDIENTES = "descendientes";
    private static final String ASCENDIENTES = "ascendientes";
    private static final String CODIGO = "Codigo";
    private static final String ERROR = "Error";
    private static final String ORDEN2 = "Orden";
    private static final String DESCRIPCION = "Descripcion";
    FileOutputStream os;
    XMLOutputFactory xof;
    XMLStreamWriter writer = null;
    /**
     * Counts errorRetenido calls for the current retenedor that got past the early return. Zero
     * means the next call is the first, and only that call writes errors coded R9001 to R9004.
     */
    int retenidos = 0;
    boolean empezadoRetenedor = false;
    boolean empezadoErrorNormal = false;
    boolean terminado = false;
    /**
     * Set once an error coded R9001 to R9004 is seen for the current retenedor. While it is set, a
     * call whose list holds a single error writes nothing.
     */
    boolean errorRetenedorUnico = false;
    /**
     * True while errorRetenido has a Retenido element open that it must close before it returns.
     */
    boolean escritoRetenido=false;

    /**
     * Logs under the logger name of PerceptorBeanImpl, so these messages share that logger's
     * configuration.
     */
    private Logger getLog() {
        return Logger.getLogger(PerceptorBeanImpl.class.getName());
    }

    public boolean isTerminado() {
        return terminado;
    }

    public boolean isEmpezadoErrorNormal() {
        return empezadoErrorNormal;
    }

    public boolean isEmpezadoRetenedor() {
        return empezadoRetenedor;
    }

    /**
     * Must run before any other write, because every other method uses the writer created here. If
     * the file cannot be opened or the writer cannot be built, the exception is only logged and
     * writer stays null.
     */
    public void startDocument(File ficheroError) {
        xof = XMLOutputFactory.newInstance();
        writer = null;
        try {
            os = new FileOutputStream(ficheroError);
            writer = xof.createXMLStreamWriter(os, "ISO-8859-1");
            // The factory is only needed to build the writer, so its reference is dropped right
            // after.
            xof = null;
            writer.writeStartDocument("ISO-8859-1", "1.0");
            // The root element stays open until endDocument closes it. Everything written later
            // nests inside it.
            writer.writeStartElement("AEATRetencionesError2024");
            writer.flush();
        } catch (XMLStreamException e) {
            getLog().severe(e.getMessage());
        } catch (FileNotFoundException e) {
            getLog().severe(e.getMessage());
        }

    }

    /**
     * Closes the root element, then the writer, then the file stream. It resets the started flags
     * and marks the report as finished. It expects an earlier successful startDocument, since it
     * dereferences writer and os directly.
     */
    public void endDocument() {
        try {
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
            writer.close();
            os.flush();
            os.close();
            writer = null;
            empezadoRetenedor = false;
            empezadoErrorNormal = false;
            terminado = true;
            os = null;
        } catch (XMLStreamException e) {
            getLog().severe(e.getMessage());
        } catch (IOException e) {
            getLog().severe(e.getMessage());
        }
    }

    /**
     * Writes one complete ErrorGeneral element with line, position and description. A null linea
     * or pos throws on toString before anything is caught.
     */
    public void escribirErrorImportacion(Integer linea, Integer pos, String desc) {
        try {
            writer.writeStartElement("ErrorGeneral");
            writer.writeStartElement("Linea");
            writer.writeCharacters(linea.toString());
            writer.writeEndElement();
            writer.writeStartElement("Posicion");
            writer.writeCharacters(pos.toString());
            writer.writeEndElement();
            writer.writeStartElement("Descripcion");
            writer.writeCharacters(desc);
            writer.writeEndElement();
            writer.writeEndElement();
            writer.flush();
        } catch (XMLStreamException e) {
            getLog().severe(e.getMessage());
        }
    }

    /**
     * Same ErrorGeneral layout as escribirErrorImportacion, but the line and column come from the
     * parser exception and the description is its message.
     */
    public void escribirErrorGeneral(SAXParseException event) {
        try {
            Integer integ = null;
            writer.writeStartElement("ErrorGeneral");
            writer.writeStartElement("Linea");
            integ = Integer.valueOf(event.getLineNumber());
            writer.writeCharacters(integ.toString());
            writer.writeEndElement();
            writer.writeStartElement("Posicion");
            integ = Integer.valueOf(event.getColumnNumber());
            writer.writeCharacters(integ.toString());
            writer.writeEndElement();
            integ = null;
            writer.writeStartElement("Descripcion");
            writer.writeCharacters(event.getMessage());
            writer.writeEndElement();
            writer.writeEndElement();
            writer.flush();
        } catch (XMLStreamException e) {
            getLog().severe(e.getMessage());
        }
    }

    /**
     * Closes the single element left open at that point, normally the Retenedor opened by
     * empiezaErrorRetenedor. errorRetenido closes everything it opens before returning.
     */
    public void endErrorRetenedor() {
        try {
            writer.writeEndElement();
            writer.flush();
            empezadoRetenedor = false;
            empezadoErrorNormal = true;
        } catch (XMLStreamException e) {
            getLog().severe(e.getMessage());
        }
    }

    /**
     * Writes a self-contained IdDoc header with fixed model and year values. It leaves no element
     * open.
     */
    public void empiezaErrorNormal() {
        try {
            writer.writeStartElement("IdDoc");
            writer.writeStartElement("CodModelo");
            writer.writeCharacters("RET");
            writer.writeEndElement();
            writer.writeStartElement("Ejercicio");
            writer.writeCharacters("2024");
            writer.writeEndElement();
            writer.writeEndElement();
            writer.flush();
            empezadoErrorNormal = true;
        } catch (XMLStreamException e) {
            getLog().severe(e.getMessage());
        }
    }

    /**
     * Resets the per-retenedor state so errorRetenido treats its next call as the first for this
     * retenedor. It then opens a Retenedor element with Nif and Orden and leaves it open for
     * endErrorRetenedor.
     */
    public void empiezaErrorRetenedor(String nif, Integer orden) {
        try {
        	escritoRetenido=false;
        	errorRetenedorUnico = false;
            retenidos=0;
            writer.writeStartElement("Retenedor");
            writer.writeStartElement("Nif");
            writer.writeCharacters(nif);
            writer.writeEndElement();
            writer.writeStartElement("Orden");
            writer.writeCharacters(orden.toString());
            writer.writeEndElement();
            writer.flush();
            empezadoRetenedor = true;

        } catch (XMLStreamException e) {
            getLog().severe(e.getMessage());
        }
    }

    /**
     * Writes the errors of one retenido under the open Retenedor. The list must hold at least one
     * error, because element 0 is read without a check. Example: a first call with [R9001, X]
     * opens no Retenido and writes both errors straight under Retenedor. A later call with [R9002]
     * alone writes nothing. A call with [R9001, Y] opens a Retenido and writes only Y, since
     * retenidos is no longer zero.
     */
    public void errorRetenido(List<ErrorValidacionBean> lista, String nif, Integer indiceRetenido) {
        try {
            // En caso de que haya un error general en el retenedor(de la lista lista de errores)
            // Debemos escribir sólo el primer error dentro del campo "errores"  
            ErrorValidacionBean err = lista.get(0);
            // Only the first error decides the wrapper. If it is a general R900x code, no Retenido
            // is opened, so its errors land directly in Retenedor.
            if (!errorRetenedorUnico) {
                String codigoError = err.getCodigo();
                if ("R9001".equalsIgnoreCase(codigoError) || "R9002".equalsIgnoreCase(codigoError) ||
                        "R9003".equalsIgnoreCase(codigoError) || "R9004".equalsIgnoreCase(codigoError)) {
                    errorRetenedorUnico = true;
                } else {
                	escritoRetenido=true;
                    writer.writeStartElement("Retenido");
                    writer.writeStartElement("Nif");
                    writer.writeCharacters(nif);
                    writer.writeEndElement();
                    writer.writeStartElement("Orden");
                    writer.writeCharacters(indiceRetenido.toString());
                    writer.writeEndElement();
                }
            } else {
            	// A lone error after a general code is assumed to be that general code again and
            	// is dropped without counting.
            	if (errorRetenedorUnico && lista.size()==1) {
                    return;
                }
                else if (errorRetenedorUnico && lista.size()!=1) {
                	escritoRetenido=true;
                	writer.writeStartElement("Retenido");
                    writer.writeStartElement("Nif");
                    writer.writeCharacters(nif);
                    writer.writeEndElement();
                    writer.writeStartElement("Orden");
                    writer.writeCharacters(indiceRetenido.toString());
                    writer.writeEndElement();
                }
            }
            // indiceAnteriorDesc holds the Orden of the last Descendiente written, and descCerrado
            // says whether none is open. Together they group consecutive errors for the same
            // descendant under one element.
            int indiceAnteriorDesc = 0;
            boolean descCerrado = true; 
            int numErrores = lista.size();
            String codigoError;
            String nombreCampo;
            Integer incideAsDes;
            String descripcion;
            for (int i = 0; i < numErrores; i++) {
                err = lista.get(i);
                codigoError = err.getCodigo();
                descripcion = err.getMensaje();
                nombreCampo = err.getPartida();
                incideAsDes = err.getIndice();
                if ("R9001".equalsIgnoreCase(codigoError) || "R9002".equalsIgnoreCase(codigoError) ||
                        "R9003".equalsIgnoreCase(codigoError) || "R9004".equalsIgnoreCase(codigoError)) {
                	// General codes are written only on the first call for this retenedor, so they
                	// appear once per Retenedor.
                	if (retenidos == 0) {
                		if (!descCerrado) {
                            descCerrado = true;
                            writer.writeEndElement();
                        }
                        writer.writeStartElement(ERROR);
                        writer.writeStartElement(CODIGO);
                        writer.writeCharacters(codigoError);
                        writer.writeEndElement();
                        writer.writeStartElement(DESCRIPCION);
                        writer.writeCharacters(descripcion);
                        writer.writeEndElement();
                        writer.writeEndElement();
                        errorRetenedorUnico = true;
                	}
                }
                else if (nombreCampo.equalsIgnoreCase(ASCENDIENTES)) {
                	if (!descCerrado) {
                        descCerrado = true;
                        writer.writeEndElement();
                    }
                    writer.writeStartElement("Ascendiente");
                    writer.writeStartElement(ORDEN2);
                    // The error index is zero-based while Orden is one-based, so index 0 is
                    // written as Orden 1.
                    Integer orden=incideAsDes.intValue()+1;
                    writer.writeCharacters(orden.toString());
                    writer.writeEndElement();

                    writer.writeStartElement(ERROR);
                    writer.writeStartElement(CODIGO);
                    writer.writeCharacters(codigoError);
                    writer.writeEndElement();
                    writer.writeStartElement(DESCRIPCION);
                    writer.writeCharacters(descripcion);
                    writer.writeEndElement();
                    writer.writeEndElement();
                    writer.writeEndElement();
                } else if (nombreCampo.equalsIgnoreCase(DESCENDIENTES)) {
                	Integer orden=incideAsDes.intValue()+1;
                    // A new Descendiente is opened only when the Orden changes. With indices 0, 0,
                    // 2 this gives Orden 1 holding two Error elements, then Orden 3 holding one.
                    if (orden.intValue() != indiceAnteriorDesc) {
                    	if (!descCerrado) { 
                    		writer.writeEndElement();
                    		descCerrado = true;
                    	}
                    	writer.writeStartElement("Descendiente");
                    	descCerrado = false;
                        writer.writeStartElement(ORDEN2);
                        writer.writeCharacters(orden.toString());
                        writer.writeEndElement();
                    }
                    writer.writeStartElement(ERROR);
                    writer.writeStartElement(CODIGO);
                    writer.writeCharacters(codigoError);
                    writer.writeEndElement();
                    writer.writeStartElement(DESCRIPCION);
                    writer.writeCharacters(descripcion);
                    writer.writeEndElement();
                    writer.writeEndElement();
                    indiceAnteriorDesc = orden.intValue();
                    if (orden.intValue()!=indiceAnteriorDesc) {
                    	writer.writeEndElement();
                    }
                } else {
                	if (!descCerrado) {
                        descCerrado = true;
                        writer.writeEndElement();
                    }
                    writer.writeStartElement(ERROR);
                    writer.writeStartElement(CODIGO);
                    writer.writeCharacters(codigoError);
                    writer.writeEndElement();
                    writer.writeStartElement(DESCRIPCION);
                    writer.writeCharacters(descripcion);
                    writer.writeEndElement();
                    writer.writeEndElement(); 
                }
                codigoError=null;descripcion=null;nombreCampo=null;incideAsDes=null;                
            }
            
            // cerramos el último descendiente si quedó abierto
            if (!descCerrado) {
                descCerrado = true;
                writer.writeEndElement();
            }
            if (escritoRetenido) {
            	escritoRetenido=false;
            	writer.writeEndElement();
            }
            // Counting this call makes later calls for the same retenedor skip the general codes.
            retenidos++;
            writer.flush();
        } catch (XMLStreamException e) {
            getLog().severe(e.getMessage());
        }
    }
}
