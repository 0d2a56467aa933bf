/*
 * Writes a validation error report as indented ISO-8859-1 XML under an AEATRetencionesError2020
 * root. startDocument must be called first and endDocument last; between them one shared writer
 * adds general errors (line, column, description), an IdDoc header and per-agent Retenedor blocks
 * that hold Error, Retenido, Ascendiente and Descendiente entries. The flags empezadoRetenedor,
 * empezadoErrorNormal and terminado tell callers which sections are open or done. Per-agent
 * counters decide whether agent-level codes R9001 to R9004 are written once for the agent. Each
 * method flushes after writing, and stream errors are only logged.
 */
package es.selbezo.pret.c200.util;

import com.sun.xml.txw2.output.IndentingXMLStreamWriter;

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

public class EscribirFicheroError implements IEscribirError {

	private static final long serialVersionUID = 1L;

	private static final String DESCENDIENTES = "descendientes";

	private static final String ASCENDIENTES = "ascendientes";

	private static final String CODIGO = "Codigo";

	private static final String ERROR = "Error";

	private static final String ORDEN2 = "Orden";

	private static final String DESCRIPCION = "Descripcion";

	FileOutputStream os;

	XMLOutputFactory outputFactory;

	XMLStreamWriter writer = null;

	/**
	 * Number of errorRetenido calls since the last empiezaErrorRetenedor; agent-level codes are
	 * written only while it is 0.
	 */
	int retenidos = 0;

	boolean empezadoRetenedor = false;

	boolean empezadoErrorNormal = false;

	boolean terminado = false;

	/**
	 * Set once an agent-level code (R9001 to R9004) has been seen for the current agent; it
	 * changes how later retained persons are written.
	 */
	boolean errorRetenedorUnico = false;
	
	/**
	 * True while a Retenido element is open, so errorRetenido closes it exactly once at its end.
	 */
	boolean escritoRetenido = false;

	private Logger getLog() {
		return Logger.getLogger(PerceptorBeanImpl.class.getName());
	}

	@Override
	public boolean isTerminado() {
		return terminado;
	}
	
	@Override
	public boolean isEmpezadoErrorNormal() {
		return empezadoErrorNormal;
	}
	
	@Override
	public boolean isEmpezadoRetenedor() {
		return empezadoRetenedor;
	}

	@Override
	public void startDocument(File ficheroError) {
		// A fresh factory and writer are made for each document; if the file cannot be opened the
		// error is logged and writer stays null.
		outputFactory = XMLOutputFactory.newInstance();
		writer = null;
		try {
			os = new FileOutputStream(ficheroError);
			writer = new IndentingXMLStreamWriter(
					outputFactory.createXMLStreamWriter(os, "ISO-8859-1"));
			outputFactory = null;
			writer.writeStartDocument("ISO-8859-1", "1.0");
			writer.writeStartElement("AEATRetencionesError2020");
			writer.flush();
		} catch (XMLStreamException e) {
			getLog().severe(e.getMessage());
		} catch (FileNotFoundException e) {
			getLog().severe(e.getMessage());
		}
	}

	@Override
	public void endDocument() {
		try {
			// Only the root is closed by name; writeEndDocument closes any start tags still open.
			// terminado becomes true only if every close succeeds.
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
			os=null;
		} catch (XMLStreamException e) {
			getLog().severe(e.getMessage());
		} catch (IOException e) {
			getLog().severe(e.getMessage());
		}
	}

	@Override
	public void escribirErrorImportacion(Integer linea, Integer pos, String desc) {
		// linea and pos must be non-null, as toString is called on them.
		String linea2 = "Linea";
		String posicion = "Posicion";
		try {
			writer.writeStartElement("ErrorGeneral");
			writer.writeStartElement(linea2);
			writer.writeCharacters(linea.toString());
			writer.writeEndElement();
			writer.writeStartElement(posicion);
			writer.writeCharacters(pos.toString());
			writer.writeEndElement();
			writer.writeStartElement(DESCRIPCION);
			writer.writeCharacters(desc);
			writer.writeEndElement();
			writer.writeEndElement();
			writer.flush();
		} catch (XMLStreamException e) {
			getLog().severe(e.getMessage());
		}
	}

	@Override
	public void escribirErrorGeneral(SAXParseException event) {
		try {
			Integer numero = null;
			// Same layout as escribirErrorImportacion, with line, column and message taken from
			// the parse exception.
			writer.writeStartElement("ErrorGeneral");
			writer.writeStartElement("Linea");
			numero = event.getLineNumber();
			writer.writeCharacters(numero.toString());
			writer.writeEndElement();
			writer.writeStartElement("Posicion");
			numero = event.getColumnNumber();
			writer.writeCharacters(numero.toString());
			writer.writeEndElement();
			numero = null;
			writer.writeStartElement(DESCRIPCION);
			writer.writeCharacters(event.getMessage());
			writer.writeEndElement();
			writer.writeEndElement();
			writer.flush();
		} catch (XMLStreamException e) {
			getLog().severe(e.getMessage());
		}
	}

	@Override
	public void endErrorRetenedor() {
		try {
			// Closes the Retenedor opened by empiezaErrorRetenedor and marks empezadoErrorNormal
			// true.
			writer.writeEndElement();
			writer.flush();
			empezadoRetenedor = false;
			empezadoErrorNormal = true;
		} catch (XMLStreamException e) {
			getLog().severe(e.getMessage());
		}
	}

	@Override
	public void empiezaErrorNormal() {
		try {
			// IdDoc header with the fixed values RET and 2020.
			writer.writeStartElement("IdDoc");
			writer.writeStartElement("CodModelo");
			writer.writeCharacters("RET");
			writer.writeEndElement();
			writer.writeStartElement("Ejercicio");
			writer.writeCharacters("2020");
			writer.writeEndElement();
			writer.writeEndElement();
			writer.flush();
			empezadoErrorNormal = true;
		} catch (XMLStreamException e) {
			getLog().severe(e.getMessage());
		}
	}

	@Override
	public void empiezaErrorRetenedor(String nif, Integer orden) {
		try {
			// Resets the per-agent state, then leaves Retenedor open for the errorRetenido calls
			// that follow.
			escritoRetenido=false;
			errorRetenedorUnico = false;
			retenidos = 0;
			writer.writeStartElement("Retenedor");
			writer.writeStartElement("Nif");
			writer.writeCharacters(nif);
			writer.writeEndElement();
			writer.writeStartElement(ORDEN2);
			writer.writeCharacters(orden.toString());
			writer.writeEndElement();
			writer.flush();
			empezadoRetenedor = true;
		} catch (XMLStreamException e) {
			getLog().severe(e.getMessage());
		}
	}

	@Override
	public void errorRetenido(List<ErrorValidacionBean> lista, String nif,
			Integer indiceRetenido) {
		try {
			// lista must hold at least one error; its first code decides whether a Retenido
			// wrapper is opened. Example: a first call with [R9001] writes that Error straight
			// under Retenedor; a later [R9001] alone is skipped, and a later [R9001, X] opens
			// Retenido and writes only X.
			ErrorValidacionBean err = lista.get(0);
			if (!errorRetenedorUnico) {
				String codigoError = err.getCodigo();
				if (!"R9001".equalsIgnoreCase(codigoError)
						&& !"R9002".equalsIgnoreCase(codigoError)
						&& !"R9003".equalsIgnoreCase(codigoError)
						&& !"R9004".equalsIgnoreCase(codigoError)) {
					escritoRetenido = true;
					writer.writeStartElement("Retenido");
					writer.writeStartElement("Nif");
					writer.writeCharacters(nif);
					writer.writeEndElement();
					writer.writeStartElement(ORDEN2);
					writer.writeCharacters(indiceRetenido.toString());
					writer.writeEndElement();
				} else {
					errorRetenedorUnico = true;
				}
			} else {
				// Returning here skips the whole call, including the increment of retenidos.
				if (errorRetenedorUnico && lista.size() == 1) {
					return;
				}
				if (errorRetenedorUnico && lista.size() != 1) {
					escritoRetenido = true;
					writer.writeStartElement("Retenido");
					writer.writeStartElement("Nif");
					writer.writeCharacters(nif);
					writer.writeEndElement();
					writer.writeStartElement(ORDEN2);
					writer.writeCharacters(indiceRetenido.toString());
					writer.writeEndElement();
				}
			}
			// descCerrado is false while a Descendiente is open; consecutive errors with the same
			// Orden share it.
			int indiceAnteriorDesc = 0;
			boolean descCerrado = true;
			int numErrores = lista.size();
			String codigoError=null; 
			Integer indice=null;
			for (int i = 0; i < numErrores; i++) {
				err = lista.get(i);
				codigoError = err.getCodigo();
				String descripcion = err.getMensaje();
				String nombreCampo = err.getPartida();
				indice = err.getIndice();
				if ("R9001".equalsIgnoreCase(codigoError)
						|| "R9002".equalsIgnoreCase(codigoError)
						|| "R9003".equalsIgnoreCase(codigoError)
						|| "R9004".equalsIgnoreCase(codigoError)) {
					// Agent-level codes are written only on the first call for the agent.
					if (retenidos == 0) {
						if (!descCerrado) {
							descCerrado = true;
							writer.writeEndElement(); // Descendiente-
						}
						writer.writeStartElement(ERROR);
						writer.writeStartElement(CODIGO);
						writer.writeCharacters(codigoError);
						writer.writeEndElement();
						writer.writeStartElement(DESCRIPCION);
						writer.writeCharacters(descripcion);
						writer.writeEndElement();
						writer.writeEndElement(); // Error-
						errorRetenedorUnico = true;
					}
				} else {// CAMPOS
					// nombreCampo must be non-null. Each ascendant error gets its own Ascendiente,
					// with Orden equal to the zero-based index plus 1, so index 0 gives Orden 1.
					if (nombreCampo.equalsIgnoreCase(ASCENDIENTES)) {
						if (!descCerrado) {
							descCerrado = true;
							writer.writeEndElement(); // Descendiente-
						}
						writer.writeStartElement("Ascendiente");
						writer.writeStartElement(ORDEN2);
						Integer orden = indice + 1;
						writer.writeCharacters(orden.toString());
						writer.writeEndElement(); // Orden-

						writer.writeStartElement(ERROR);
						writer.writeStartElement(CODIGO);
						writer.writeCharacters(codigoError);
						writer.writeEndElement();
						writer.writeStartElement(DESCRIPCION);
						writer.writeCharacters(descripcion);
						writer.writeEndElement();
						writer.writeEndElement(); // Error-
						writer.writeEndElement(); // Ascendiente-
					} else if (nombreCampo.equalsIgnoreCase(DESCENDIENTES)) {
						Integer orden = indice + 1;
						// Example: indexes 0, 0, 1 give one Descendiente with Orden 1 holding two
						// Errors, then a new Descendiente with Orden 2.
						if (orden != indiceAnteriorDesc || descCerrado) {
							if (!descCerrado) {
								writer.writeEndElement(); // Descendiente-
								descCerrado = true;
							}
							writer.writeStartElement("Descendiente");
							descCerrado = false;
							writer.writeStartElement(ORDEN2);
							writer.writeCharacters(orden.toString());
							writer.writeEndElement(); // Orden-
						}
						writer.writeStartElement(ERROR);
						writer.writeStartElement(CODIGO);
						writer.writeCharacters(codigoError);
						writer.writeEndElement();
						writer.writeStartElement(DESCRIPCION);
						writer.writeCharacters(descripcion);
						writer.writeEndElement(); // DESCRIPCION-
						writer.writeEndElement(); // Error-
						indiceAnteriorDesc = orden;
						if (orden != indiceAnteriorDesc) {
							writer.writeEndElement();
						}
					} else {// CAMPOS
						// Any other field gets a plain Error, after closing an open Descendiente.
						if (!descCerrado) {
							descCerrado = true;
							writer.writeEndElement(); // Descendiente-
						}
						writer.writeStartElement(ERROR);
						writer.writeStartElement(CODIGO);
						writer.writeCharacters(codigoError);
						writer.writeEndElement();
						writer.writeStartElement(DESCRIPCION);
						writer.writeCharacters(descripcion);
						writer.writeEndElement(); // DESCRIPCION-
						writer.writeEndElement(); // Error-
					}// else CAMPOS
				}// else CAMPOS
				codigoError=null; 
				indice=null;
			}// for
			// Close order is Descendiente, then Retenido, so the elements nest correctly.
			if (!descCerrado) {
				descCerrado = true;
				writer.writeEndElement(); // Descendiente-
			}
			if (escritoRetenido) {
				escritoRetenido = false;
				writer.writeEndElement(); // Retenido-
			}
			// Counted even when no Retenido was written, so agent-level codes in later calls are
			// skipped.
			retenidos++;
			writer.flush();
		} catch (XMLStreamException e) {
			getLog().severe(e.getMessage());
		}
	}
}
