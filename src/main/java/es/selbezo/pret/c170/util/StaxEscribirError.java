/*
 * Writes a validation error report as indented ISO-8859-1 XML to a file, streaming each part as
 * soon as it is produced. startDocument must come first: it opens the file and the root element,
 * and every later call writes through the same shared writer. Between startDocument and
 * endDocument, callers add general error entries, an IdDoc block, and Retenedor elements. Each
 * Retenedor is opened by empiezaErrorRetenedor, filled by errorRetenido calls and closed by
 * endErrorRetenedor. Stream exceptions are printed and not rethrown, so callers get no failure
 * signal.
 */
package es.selbezo.pret.c170.util;

import com.sun.xml.txw2.output.IndentingXMLStreamWriter;

import es.selbezo.pret.c170.api.bean.ErrorValidacionBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.SAXParseException;

/** Escribe la parte error del fichero XML generado por la validación. **/
public class StaxEscribirError implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Output file stream, kept so that endDocument can flush and close it after the XML writer is
	 * closed.
	 */
	FileOutputStream os;
	XMLOutputFactory xof;
	/**
	 * The only channel for output. It stays null until startDocument succeeds, and endDocument
	 * sets it back to null.
	 */
	XMLStreamWriter writer;

	/**
	 * Counts errorRetenido calls since the last empiezaErrorRetenedor. R9001 to R9004 errors are
	 * written only while it is 0, that is, during the first call for a Retenedor.
	 */
	int retenidos;
	/**
	 * errorRetenedorUnico records that an R9001 to R9004 error was seen for the current Retenedor.
	 * escritoRetenido is true while a Retenido element is open and must still be closed.
	 */
	boolean empezadoRetenedor, empezadoErrorNormal, terminado,errorRetenedorUnico,escritoRetenido;

	public boolean isTerminado() {
		return this.terminado;
	}
	public boolean isEmpezadoErrorNormal() {
		return this.empezadoErrorNormal;
	}
	public boolean isEmpezadoRetenedor() {
		return this.empezadoRetenedor;
	}
	
	/**
	 * El constructor de la clase.
	 */
	public StaxEscribirError() {
		super();
		this.writer = null;
		this.retenidos= 0;
		this.empezadoRetenedor = false;
		this.empezadoErrorNormal= false;
		this.terminado= false;
		this.errorRetenedorUnico=false;
		this.escritoRetenido=false;
	}
		
	/**
	 * Inicia la escritura del documento.
	 * @param ficheroError
	 */
	public void startDocument(File ficheroError) {
		this.xof = XMLOutputFactory.newInstance();
		this.writer = null;
		try {
			this.os = new FileOutputStream(ficheroError);
			// The indenting wrapper only adds line breaks and indentation around the events passed
			// to the underlying StAX writer.
			this.writer = new IndentingXMLStreamWriter(xof.createXMLStreamWriter(os,"ISO-8859-1"));
			this.xof = null;
			this.writer.writeStartDocument("ISO-8859-1","1.0");
			this.writer.writeStartElement("AEATRetencionesError2017");
			// Each method flushes after writing, so the file holds everything written so far even
			// if endDocument is never reached.
			this.writer.flush();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Termina la escritura del documento.
	 */
	public void endDocument() {
		try {
			// Closes the root element, so any Retenedor must already be closed by
			// endErrorRetenedor or the nesting shifts.
			this.writer.writeEndElement();		
			this.writer.writeEndDocument();
			this.writer.flush();
			// Closing an XMLStreamWriter does not close the underlying stream, so the
			// FileOutputStream is flushed and closed separately afterwards.
			this.writer.close();
			this.os.flush();
			this.os.close();
			this.writer = null;
			this.empezadoRetenedor = false;
			this.empezadoErrorNormal = false;
			this.terminado = true;
			this.os = null;
		} catch (XMLStreamException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Escribe el error ocurrido en el fichero XML.
	 * @param linea
	 * @param pos
	 * @param desc
	 */
	public void escribirErrorImportacion(Integer linea, Integer pos,String desc) {
		try {
			this.writer.writeStartElement("ErrorGeneral");
				this.writer.writeStartElement("Linea");
				// linea and pos must be non-null. toString on null throws NullPointerException,
				// which this catch does not handle.
				this.writer.writeCharacters(linea.toString());
				this.writer.writeEndElement();
				this.writer.writeStartElement("Posicion");
				this.writer.writeCharacters(pos.toString());
				this.writer.writeEndElement();
				this.writer.writeStartElement("Descripcion");
				this.writer.writeCharacters(desc);
				this.writer.writeEndElement();
			this.writer.writeEndElement();
			this.writer.flush();
			
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Escribe los errores generales que se produzcan en la lectura del documento.
	 * @param event
	 */
	public void escribirErrorGeneral(SAXParseException event) {
		try {
			Integer integ = null;
			this.writer.writeStartElement("ErrorGeneral");
				this.writer.writeStartElement("Linea");
				// SAXParseException reports -1 for a line or column it does not know, and that
				// value is written as is.
				integ = event.getLineNumber();
				this.writer.writeCharacters(integ.toString());
				this.writer.writeEndElement();
				this.writer.writeStartElement("Posicion");
				integ = event.getColumnNumber();
				this.writer.writeCharacters(integ.toString());
				this.writer.writeEndElement();
				integ = null;
				this.writer.writeStartElement("Descripcion");
				this.writer.writeCharacters(event.getMessage());
				this.writer.writeEndElement();
			this.writer.writeEndElement();
			this.writer.flush();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Finaliza la escritura de un retenedor.
	 */
	public void endErrorRetenedor(){
		try {
			// Closes the Retenedor element left open by empiezaErrorRetenedor.
			this.writer.writeEndElement();
			this.writer.flush();
			this.empezadoRetenedor = false;
			this.empezadoErrorNormal = true;
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inicia el escrito de declaracion normal.
	 */
	public void empiezaErrorNormal() {
		try {
			// Writes a fixed IdDoc block: the model code and the fiscal year are constants, not
			// taken from input.
			this.writer.writeStartElement("IdDoc");
				this.writer.writeStartElement("CodModelo");
				this.writer.writeCharacters("RET");
				this.writer.writeEndElement();
				this.writer.writeStartElement("Ejercicio");
				this.writer.writeCharacters("2017");
				this.writer.writeEndElement();
			this.writer.writeEndElement();
			this.writer.flush();
			this.empezadoErrorNormal=true;
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Inicia el escrito de error de un retenedor.
	 * @param nif
	 * @param indice
	 */
	public void empiezaErrorRetenedor(String nif,Integer indice) {
		try {
			// Resets the per-Retenedor state so that R9001 to R9004 handling starts fresh for this
			// Retenedor.
			this.escritoRetenido=false;
			this.errorRetenedorUnico=false;
			this.retenidos= 0;
			
			// Retenedor is left open on purpose, and errorRetenido nests its output inside it
			// until endErrorRetenedor.
			this.writer.writeStartElement("Retenedor");
			this.writer.writeStartElement("Nif");
			this.writer.writeCharacters(nif);
			this.writer.writeEndElement();
			this.writer.writeStartElement("Orden");
			this.writer.writeCharacters(indice.toString());
			this.writer.writeEndElement();
			this.writer.flush();
			this.empezadoRetenedor = true;
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Escribe los errores de un retenido. Los errores R9001 a R9004 se escriben directamente como <Error> en lugar de
	 * asociarse a un <Retenido>.
	 * Los errores de la partida "ascendientes" se agrupan en <Ascendiente> y los de "descendientes" en <Descendiente>.
	 * @param lista
	 * @param nif
	 * @param indiceRetenido
	 */
	public void errorRetenido(List<ErrorValidacionBean> lista,String nif,Integer indiceRetenido) {
		try {
			// The list must have at least one error. An empty list throws
			// IndexOutOfBoundsException, which is not caught.
			ErrorValidacionBean err = lista.get(0);	
			String codigoError;
			// Cuando ocurre alguno de los errores R9001 a R9004 se indican y no se entra en retenidos.
			if (!this.errorRetenedorUnico) {
				codigoError = err.getCodigo();
				// If the first error is R9001 to R9004, no Retenido wrapper is opened, so every
				// error in this list is written directly under Retenedor.
				if (codigoError.equalsIgnoreCase("R9001") || codigoError.equalsIgnoreCase("R9002") ||
					codigoError.equalsIgnoreCase("R9003") || codigoError.equalsIgnoreCase("R9004")) {
					this.errorRetenedorUnico = true;
				} else {
					this.escritoRetenido = true;
					this.writer.writeStartElement("Retenido");
						this.writer.writeStartElement("Nif");
						this.writer.writeCharacters(nif);
						this.writer.writeEndElement();
						
						this.writer.writeStartElement("Orden");
						this.writer.writeCharacters(indiceRetenido.toString());
						this.writer.writeEndElement();
				}
			} else {
				// Sale del método si es unico y solo hay un error, para no escribir mas errores.
				if (this.errorRetenedorUnico && lista.size() == 1 ) {
					return;
				// Entra si es unico y hay mas de un error para escribir el resto.
				}else if (this.errorRetenedorUnico && !(lista.size() == 1 )) {
					this.escritoRetenido = true;
					this.writer.writeStartElement("Retenido");
						this.writer.writeStartElement("Nif");
						this.writer.writeCharacters(nif);
						this.writer.writeEndElement();
						
						this.writer.writeStartElement("Orden");
						this.writer.writeCharacters(indiceRetenido.toString());
						this.writer.writeEndElement();
				}
			}
			String descripcion,nombreCampo;
			Integer incideAsDes;
			int indiceAnteriorDesc=0;
			
			// False while a Descendiente element is open. Every other kind of entry closes it
			// before writing so that the elements do not nest wrongly.
			boolean descCerrado=true;
			
			int numErrores = lista.size();
			for (int i = 0; i < numErrores; i++) {
				err = lista.get(i);
				codigoError = err.getCodigo();
				descripcion = err.getMensaje();
				
				nombreCampo = err.getPartida();
				incideAsDes = err.getIndice();
				// si coinciden los errores que se tratan a nivel retenedor se tratan.
				if (codigoError.equalsIgnoreCase("R9001") || codigoError.equalsIgnoreCase("R9002") ||
					codigoError.equalsIgnoreCase("R9003") || codigoError.equalsIgnoreCase("R9004")) {
					// Solo se escriben estos errores si no se ha escrito ninguno de los otros errores.
					if (this.retenidos==0) {
						if (!descCerrado) {
							descCerrado=true;
							this.writer.writeEndElement();
						}
						this.writer.writeStartElement("Error");
						this.writer.writeStartElement("Codigo");
						this.writer.writeCharacters(codigoError);
						this.writer.writeEndElement();
						this.writer.writeStartElement("Descripcion");
						this.writer.writeCharacters(descripcion);
						this.writer.writeEndElement();
						this.writer.writeEndElement();
						
						errorRetenedorUnico=true;
					}
				} else {
				
					// For codes other than R9001 to R9004, getPartida must be non-null, or
					// equalsIgnoreCase throws NullPointerException.
					if (nombreCampo.equalsIgnoreCase("ascendientes")) {
						if (!descCerrado) {
							descCerrado=true;
							this.writer.writeEndElement();
						}
						// Each ascendant error gets its own Ascendiente element, which is opened
						// and closed here. Repeated indexes are not grouped.
						this.writer.writeStartElement("Ascendiente");
						this.writer.writeStartElement("Orden");
						
						// Orden is the zero-based index plus one. Index 0 gives Orden 1. A null
						// index throws NullPointerException on unboxing.
						Integer orden = (incideAsDes+1);
						
						this.writer.writeCharacters(orden.toString());
						this.writer.writeEndElement();
						this.writer.writeStartElement("Error");
						this.writer.writeStartElement("Codigo");
						this.writer.writeCharacters(codigoError);
						this.writer.writeEndElement();
						this.writer.writeStartElement("Descripcion");
						this.writer.writeCharacters(descripcion);
						this.writer.writeEndElement();
						this.writer.writeEndElement();
						this.writer.writeEndElement();
					}else if (nombreCampo.equalsIgnoreCase("descendientes")) {
						
						Integer orden = (incideAsDes+1);
						
						// Consecutive errors with the same Orden share one Descendiente. For
						// example, indexes 0, 0, 1 give Orden 1 with two Error children, then
						// Orden 2 with one. indiceAnteriorDesc starts at 0, so the first
						// descendant always opens a new element.
						if (orden!=indiceAnteriorDesc) {
							if (!descCerrado) {
								this.writer.writeEndElement();
								descCerrado=true;
							}
							this.writer.writeStartElement("Descendiente");
							descCerrado=false;
							this.writer.writeStartElement("Orden");
							this.writer.writeCharacters(orden.toString());
							this.writer.writeEndElement();
						}
							
							this.writer.writeStartElement("Error");
							this.writer.writeStartElement("Codigo");
							this.writer.writeCharacters(codigoError);
							this.writer.writeEndElement();
							this.writer.writeStartElement("Descripcion");
							this.writer.writeCharacters(descripcion);
							this.writer.writeEndElement();
							this.writer.writeEndElement();

							// Remembers the Orden just written, so the next descendant error can
							// tell whether it belongs to the same Descendiente.
							indiceAnteriorDesc=orden;

						if (orden!=indiceAnteriorDesc) {
							
							this.writer.writeEndElement();
							
						}
						
					}else{
						if (!descCerrado) {
							descCerrado=true;
							this.writer.writeEndElement();
						}
						this.writer.writeStartElement("Error");
						this.writer.writeStartElement("Codigo");
						this.writer.writeCharacters(codigoError);
						this.writer.writeEndElement();
						this.writer.writeStartElement("Descripcion");
						this.writer.writeCharacters(descripcion);
						this.writer.writeEndElement();
						this.writer.writeEndElement();
					}
				}
				codigoError=null;
				descripcion=null;
				nombreCampo = null;
				incideAsDes=null;
			}

			// Cierra el ultimo <Descendiente> si ha quedado abierto.
			if (!descCerrado) {
				this.writer.writeEndElement();
			}

			// Closes the Retenido opened at the start of this call, if one was opened, and clears
			// the flag for the next call.
			if (this.escritoRetenido) {
				this.escritoRetenido=false;
				this.writer.writeEndElement();
			}
			
			// Increments on every call that gets this far, including calls that wrote only R9001
			// to R9004 errors, so later calls skip those codes.
			this.retenidos++;
			this.writer.flush();
			
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}


}
