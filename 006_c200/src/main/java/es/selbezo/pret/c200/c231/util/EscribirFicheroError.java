/*
 * Writes a report of validation errors as an ISO-8859-1 XML file through a StAX writer, flushing
 * after each call so the file grows as errors arrive. startDocument opens the file and the root
 * element, and endDocument closes both. Between them, callers write general or import errors, an
 * IdDoc block, or a Retenedor block opened by empiezaErrorRetenedor, filled by errorRetenido and
 * closed by endErrorRetenedor. The writer, the stream and the flags are shared across calls, so
 * the element nesting depends entirely on this call order. Stream errors are logged and not
 * thrown.
 */
package es.selbezo.pret.c200.c231.util;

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

@SuppressWarnings("ucd")
public class EscribirFicheroError implements IEscribirError {
    private static final long serialVersionUID = 1L;
    /**
     * Element names used in errorRetenido, where the same names are written for errors at several
     * nesting levels.
     */
    private static final String DESCENDIENTES = "descendientes";
    private static final String ASCENDIENTES = "ascendientes";
    private static final String CODIGO="Codigo";
    private static final String ERROR = "Error";
    private static final String ORDEN2 = "Orden";
    private static final String DESCRIPCION = "Descripcion";

    /**
     * Stream and writer live across calls from startDocument to endDocument; the factory is only
     * needed to build the writer.
     */
    FileOutputStream os;
    XMLOutputFactory xof;
    XMLStreamWriter writer = null;

    /**
     * Counts errorRetenido calls that reached the end since the current Retenedor began;
     * retenedor-level codes are written only while it is 0.
     */
    int retenidos=0;
    boolean empezadoRetenedor = false;
    boolean empezadoErrorNormal = false;
    boolean terminado = false;
    /**
     * Set once a retenedor-level code (R9001 to R9004) has been seen for the current Retenedor; it
     * changes how later lists are wrapped.
     */
    boolean errorRetenedorUnico=false;

    /**
     * True while this errorRetenido call has a Retenido element open, so that call closes it
     * before returning.
     */
    boolean escritoRetenido=false;

    /**
     * Logs go to the logger named after PerceptorBeanImpl, shared with that class.
     */
    private Logger getLog() {
        return Logger.getLogger(PerceptorBeanImpl.class.getName());
    }
    /**
     * Devuelve si ha terminado de escribir el fichero o no
     *
     * @return true si ha terminado de escribir y false en caso contrario
     */
    @Override
    public boolean isTerminado() {
        return terminado;
    }

    /**
     * Indica si se ha empezado el error normal
     *
     * @return true si se ha empezado y false en caso contrario
     */
    @Override
    public boolean isEmpezadoErrorNormal() {
        return empezadoErrorNormal;
    }

    /**
     * Indica si se esta escribiendo un retenedor
     *
     * @return true si se esta escribiendo un retenedor y false en caso contrario
     */
    @Override
    public boolean isEmpezadoRetenedor() {
        return empezadoRetenedor;
    }

    /**
     * Comienza a escribir el fichero de salida
     *
     * @param ficheroError El fichero sobre el que escribir
     */
    @Override
    public void startDocument(final File ficheroError) {
        xof = XMLOutputFactory.newInstance();
        writer = null;
        try {
            // FileOutputStream replaces any existing content of the file.
            os = new FileOutputStream(ficheroError);
            writer = xof.createXMLStreamWriter(os, "ISO-8859-1");
            // The factory is dropped once the writer exists; a later startDocument builds a new
            // one.
            xof = null;
            writer.writeStartDocument("ISO-8859-1", "1.0");
            // The root element stays open until endDocument writes its end tag.
            writer.writeStartElement("AEATRetencionesError2023");
            writer.flush();
        } catch (final XMLStreamException e) {
            getLog().severe(e.getMessage());
        } catch (FileNotFoundException e) {
            getLog().severe(e.getMessage());
        }
    }

    /**
     * Escritura del final del documento
     */
    @Override
    public void endDocument() {
        try {
            // Closes the root element opened in startDocument.
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
            // Closing a StAX writer does not close the underlying stream, so the FileOutputStream
            // is flushed and closed separately.
            writer.close();
            os.flush();
            os.close();
            writer = null;
            empezadoRetenedor = false;
            empezadoErrorNormal = false;
            // terminado becomes true only if every close step before it succeeded; an exception
            // skips it and the flag resets.
            terminado = true;
            os = null;
        } catch (final XMLStreamException e) {
            getLog().severe(e.getMessage());
        } catch (IOException e) {
            getLog().severe(e.getMessage());
        }

    }

    /**
     * Escritura de errores al leer el fichero
     *
     * @param linea El numero de linea donde se produce el error
     * @param pos La posicion donde se produce
     * @param desc La descripcion del error produccido
     */
    @Override
    public void escribirErrorImportacion(final Integer linea, final Integer pos, final String desc) {
        // linea and pos must be non-null, because their text comes from toString.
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
        } catch (final XMLStreamException e) {
            getLog().severe(e.getMessage());
        }

    }

    /**
     * Escritura de errores que ocurren al validar el fichero
     *
     * @param event El evento que contiene la informacion del error
     */
    @Override
    public void escribirErrorGeneral(final SAXParseException event) {
        try {
            Integer integ = null;
            writer.writeStartElement("ErrorGeneral");
            writer.writeStartElement("Linea");
            // SAX reports -1 here when the line or column is unknown, and that value is written as
            // is.
            integ = event.getLineNumber();
            writer.writeCharacters(integ.toString());
            writer.writeEndElement();
            writer.writeStartElement("Posicion");
            integ = event.getColumnNumber();
            writer.writeCharacters(integ.toString());
            writer.writeEndElement();
            integ = null;
            writer.writeStartElement("Descripcion");
            writer.writeCharacters(event.getMessage());
            writer.writeEndElement();
            writer.writeEndElement();
            writer.flush();
        } catch (final XMLStreamException e) {
            getLog().severe(e.getMessage());
        }

    }

    /**
     * Cierra los errores del retenedor y marca el comienzo de los errores
     * normales (cuando no son de retenedor)
     */
    @Override
    public void endErrorRetenedor() {
        try {
            // Closes the Retenedor element that empiezaErrorRetenedor left open.
            writer.writeEndElement();
            writer.flush();
            empezadoRetenedor = false;
            // Marks the normal-error section as started, so callers reading isEmpezadoErrorNormal
            // see it after any retenedor block.
            empezadoErrorNormal = true;
        } catch (final XMLStreamException e) {
            getLog().severe(e.getMessage());
        }
        
    }

    /**
     * Comienza la escribir errores normales (cuando no son de retenedor)
     */
    @Override
    public void empiezaErrorNormal() {
        try {
            // Writes a complete IdDoc element with a fixed model code and year; nothing is left
            // open.
            writer.writeStartElement("IdDoc");
            writer.writeStartElement("CodModelo");
            writer.writeCharacters("RET");
            writer.writeEndElement();// codModelo
            writer.writeStartElement("Ejercicio");
            writer.writeCharacters("2023");
            writer.writeEndElement();// ejercicio
            writer.writeEndElement();// iddoc
            writer.flush();
            empezadoErrorNormal = true;
        } catch (final XMLStreamException e) {
            getLog().severe(e.getMessage());
        }
    }

    /**
     * Comienza a escribir errores del retenedor
     *
     * @param nif el nif del retenedor
     * @param orden el orden del retenedor
     */
    @Override
    public void empiezaErrorRetenedor(final String nif, final Integer orden) {
        try {
            // Resets the per-retenedor state so the R9001 to R9004 rules in errorRetenido start
            // over for this Retenedor.
            escritoRetenido=false;
            errorRetenedorUnico=false;
            retenidos=0;
            // Retenedor is left open so that errorRetenido can nest Retenido elements inside it.
            writer.writeStartElement("Retenedor");
            writer.writeStartElement("Nif");
            writer.writeCharacters(nif);
            writer.writeEndElement();
            writer.writeStartElement("Orden");
            writer.writeCharacters(orden.toString());
            writer.writeEndElement();
            writer.flush();
            empezadoRetenedor = true;
        } catch (final XMLStreamException e) {
            getLog().severe(e.getMessage());
        }

    }

    /**
     * Escribe cada error que afecta a un retenido
     *
     * @param lista una lista con cada uno de los errores obtenidos
     * @param nif nif del retenido si un error es especifico de uno
     * @param indiceRetenido indice del retenido si un error es especifico de uno
     */
    @Override
    public void errorRetenido(final List<ErrorValidacionBean> lista, final String nif, final Integer indiceRetenido) {
        try {

            // lista must hold at least one error. Its first error decides whether a Retenido
            // wrapper is opened.
            ErrorValidacionBean err=lista.get(0);

            if (!errorRetenedorUnico) {
                String codigoError = err.getCodigo();
                // A first error with a retenedor-level code gets no Retenido wrapper, so its Error
                // is written straight under Retenedor.
                if ("R9001".equalsIgnoreCase(codigoError) || "R9002".equalsIgnoreCase(codigoError) ||
                    "R9003".equalsIgnoreCase(codigoError) || "R9004".equalsIgnoreCase(codigoError)) {                
                    errorRetenedorUnico=true;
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
                // After a retenedor-level code has been seen, a single-error list writes nothing
                // and does not increment retenidos. For example, a second call with just [R9001]
                // returns here.
                if (errorRetenedorUnico && lista.size()==1) {
                    //NO HAGO NADA
                    return;
                } else if(errorRetenedorUnico && lista.size()!=1) {
                    // With several errors, the wrapper is opened even though some entries may be
                    // retenedor-level codes, which are skipped in the loop below.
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
            // indiceAnteriorDesc holds the 1-based Orden of the last Descendiente opened, and
            // descCerrado is false while that element is still open.
            int indiceAnteriorDesc=0;
            boolean descCerrado = true;
            int numErrores = lista.size();
            for (int i = 0; i < numErrores; i++) {
                err = lista.get(i);
                String codigoError = err.getCodigo();
                String descripcion = err.getMensaje();
                String nombreCampo = err.getPartida();
                Integer incideAsDes = err.getIndice();
                if ("R9001".equalsIgnoreCase(codigoError) || "R9002".equalsIgnoreCase(codigoError) ||
                        "R9003".equalsIgnoreCase(codigoError) || "R9004".equalsIgnoreCase(codigoError)) {
                    // Retenedor-level codes are written only in the first call for this Retenedor,
                    // so they appear once however many retenidos repeat them.
                    if (retenidos == 0) {
                        if (!descCerrado) {
                            descCerrado = true;
                            writer.writeEndElement();// descendiente
                        }
                        writer.writeStartElement(ERROR);
                        writer.writeStartElement(CODIGO);
                        writer.writeCharacters(codigoError);
                        writer.writeEndElement();
                        writer.writeStartElement(DESCRIPCION);
                        writer.writeCharacters(descripcion);
                        writer.writeEndElement();
                        writer.writeEndElement();
                        errorRetenedorUnico=true;
                    }
                } else if (nombreCampo.equalsIgnoreCase(ASCENDIENTES)) {
                    if (!descCerrado) {
                        descCerrado = true;
                        writer.writeEndElement();
                    }
                    // Each ascendant error gets its own Ascendiente element, never merged with
                    // others.
                    writer.writeStartElement("Ascendiente");
                    writer.writeStartElement(ORDEN2);
                    // The 0-based index becomes a 1-based Orden. For example, index 0 is written
                    // as Orden 1.
                    Integer orden=incideAsDes+1;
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
                    Integer orden=incideAsDes+1;
                    // Consecutive errors for the same descendant share one Descendiente element.
                    // For example, indices 0, 0 and 1 give Orden 1 with two Error elements, then
                    // Orden 2 with one. Since Orden is at least 1 for a non-negative index, the
                    // first one always opens.
                    if (orden!=indiceAnteriorDesc) {
                        if (!descCerrado) {
                            writer.writeEndElement();//descendiente
                            descCerrado=true;
                        }
                        writer.writeStartElement("Descendiente");
                        descCerrado=false;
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
                    indiceAnteriorDesc=orden;
                    if (orden!=indiceAnteriorDesc) {
                        writer.writeEndElement();
                    }
                } else {
                    // An open Descendiente is closed first so a plain Error lands under Retenido
                    // or Retenedor, not inside it.
                    if (!descCerrado) {
                        descCerrado=true;
                        writer.writeEndElement();//descendiente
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
                codigoError = null;
                descripcion = null;
                nombreCampo = null;
                incideAsDes = null;
            }
            // Closes a Descendiente still open after the last error in the list.
            if (!descCerrado) {
                writer.writeEndElement();//descendiente
            }
            if (escritoRetenido) {
                escritoRetenido=false;
                writer.writeEndElement();//retenido
            }
            // Counted only after a call writes, so the early return above leaves the count
            // unchanged.
            retenidos++;
            writer.flush();
        } catch (final XMLStreamException e) {
            getLog().severe(e.getMessage());
        }
    }

}
