/*
 * Writes the validation result file as ISO-8859-1 XML with a StAX writer, under an
 * AEATRetencionesError2021 root element. Calls follow document order: startDocument opens the file
 * and the root, empiezaErrorNormal writes the IdDoc header, and general and import errors go in as
 * ErrorGeneral entries. Each retenedor is opened with empiezaErrorRetenedor, gets one
 * errorRetenido call per retenido with errors, and is closed with endErrorRetenedor; endDocument
 * then closes everything. The writer, the output stream and the flags are shared across these
 * calls, and the flags let callers ask which section is open. Each write is flushed, and XML or
 * I/O failures are logged and swallowed rather than thrown.
 */
package es.selbezo.pret.c200.c210.util;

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
 * 
 * @Class EscribirFicheroError.java
 *    
 * Clase que escribe un fichero .xml con el resultado de las validaciones
 *
 */
public class EscribirFicheroError implements IEscribirError {

		private static final long serialVersionUID = 1L; 
	
	    /**
	     * Partida values that send an error into an Ascendiente or Descendiente group; they are
	     * compared ignoring case.
	     */
	    private static final String DESCENDIENTES = "descendientes";
	
		private static final String ASCENDIENTES = "ascendientes";
		
		private static final String CODIGO = "Codigo";

		private static final String ERROR = "Error";

		private static final String ORDEN2 = "Orden";

		private static final String DESCRIPCION = "Descripcion";

		
		/** Fichero de salida */
	    FileOutputStream os; // Fichero para escribir el XML
	    /** Factoria para crear el escritor del XML */
	    XMLOutputFactory xof;
	    /**
	     * Null until startDocument succeeds and again after endDocument; the write methods use it
	     * without a check, so they must run between those two calls.
	     */
	    XMLStreamWriter writer = null;
	    
	    /** Numero de retenidos procesados del retenedor actual */
		int retenidos=0;
		/** Ha empezado un retenedor */
		boolean empezadoRetenedor=false;
		/** Han empezado los errores normales (fuera de <Retenedor>) */
		boolean empezadoErrorNormal=false;
		/** Termino de escribir el XML */
		boolean terminado=false;
		/** Error de retenedor unico*/
		boolean errorRetenedorUnico = false;
		
		/**
		 * Whether the current errorRetenido call has opened a Retenido element that it still has
		 * to close.
		 */
		boolean escritoRetenido = false;
		
		
		private Logger getLog(){
	   	    return Logger.getLogger(PerceptorBeanImpl.class.getName());
		}
		
		/* (non-Javadoc)
		 * @see es.selbezo.pret.c200.api.staxi.IEscribirError#isTerminado()
		 */
		@Override
		public boolean isTerminado(){
			// Set only by an endDocument call that completes without error.
			return terminado;
		}
		
		/* (non-Javadoc)
		 * @see es.selbezo.pret.c200.api.staxi.IEscribirError#isEmpezadoErrorNormal()
		 */
		@Override
		public boolean isEmpezadoErrorNormal() {
			return this.empezadoErrorNormal;
		}

		/* (non-Javadoc)
		 * @see es.selbezo.pret.c200.api.staxi.IEscribirError#isEmpezadoRetenedor()
		 */
		@Override
		public boolean isEmpezadoRetenedor() {
			return this.empezadoRetenedor;
		}

		
		/**
		 * Empezar de escribir Error
		 */
		@Override
		public void startDocument( File ficheroError ) {
			// A fresh factory is made for each document. The same encoding is given to the writer
			// and declared in the prolog, so the bytes match the declaration.
			xof = XMLOutputFactory.newInstance();
			writer = null;
			try {
				// If the file cannot be opened, the error is only logged and writer stays null.
				os = new FileOutputStream(ficheroError );
				writer = xof.createXMLStreamWriter( os, "ISO-8859-1" );
				xof=null;
				writer.writeStartDocument("ISO-8859-1","1.0");
				writer.writeStartElement("AEATRetencionesError2021");
				writer.flush();
			} catch (XMLStreamException e) {
				this.getLog().severe(e.getMessage());
			} catch (FileNotFoundException e) {
				this.getLog().severe(e.getMessage());
			}
		}
		
		/**
		 *  Terminar de escribir Error
		 */
		@Override
		public void endDocument() {
			try {
				// Closes the root element; writeEndDocument also closes any element still open.
				// Closing the StAX writer does not close the underlying stream, so os is flushed
				// and closed separately.
				writer.writeEndElement();
				writer.writeEndDocument();
				writer.flush();
				writer.close();
				os.flush();
				os.close();
				writer = null;
				// Resetting the section flags and setting terminado let callers see that the
				// document is finished.
				empezadoRetenedor = false;
				empezadoErrorNormal = false;
				terminado = true;
				os = null;
			} catch (XMLStreamException e) {
				this.getLog().severe(e.getMessage());
			} catch (IOException e) {
				this.getLog().severe(e.getMessage());
			}
		}

		
		/**
		 * Escribir error de importacion a Error con esta nomenclatura :
		 * <ErrorGeneral>
		 *   <Linea>
		 *   <Posicion>
		 *   <Descripcion>
		 * </ErrorGeneral>
		 * 
		 */
		@Override
		public void escribirErrorImportacion(Integer linea, Integer pos, String desc) {
			// linea and pos must be non-null, because toString is called on them.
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
				this.getLog().severe(e.getMessage());
			}
				
		}
		
		/**
		 * Escribir error de log a Error con esta nomenclatura :
		 * <ErrorGeneral>
		 *   <Linea>
		 *   <Posicion>
		 *   <Descripcion>
		 * </ErrorGeneral>
		 * @param  event error de parseo
		 */
		@Override
		public void escribirErrorGeneral (SAXParseException event) {
			// Line and column come from the parse event as the parser reported them; SAX uses -1
			// when a position is unknown.
			try {
				Integer integ = null;
				writer.writeStartElement("ErrorGeneral");
				
				writer.writeStartElement("Linea");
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
			} catch (XMLStreamException e) {
				this.getLog().severe(e.getMessage());
			}
		}
		
		@Override
		public void endErrorRetenedor(){
			// Closes the Retenedor element opened by empiezaErrorRetenedor and marks the
			// normal-error section as active again, so later entries go after it under the root.
			try {
				writer.writeEndElement();
				writer.flush();
				empezadoRetenedor = false;
				empezadoErrorNormal = true;
			} catch (XMLStreamException e) {
				this.getLog().severe(e.getMessage());
			}
		}
		
		
		/**
		 * Empieza a escribir los errores generales
		 */
		@Override
		public void empiezaErrorNormal() {
			// The header values are fixed in code: model RET and exercise 2021.
			try {
				writer.writeStartElement("IdDoc");
				
				writer.writeStartElement("CodModelo");
				writer.writeCharacters("RET");
				writer.writeEndElement();
				
				writer.writeStartElement("Ejercicio");
				writer.writeCharacters("2021");
				writer.writeEndElement();
				
				writer.writeEndElement();
				writer.flush();
				empezadoErrorNormal = true;
			} catch (XMLStreamException e) {
				this.getLog().severe(e.getMessage());
			}
		  }
		
		
		/**
		 * Empieza a escribir los errores del retenedor
		 */
		@Override
		public void empiezaErrorRetenedor(String nif, Integer orden) {
			// Resets the per-retenedor state, so the retenido count and the retenedor-level flag
			// start again for each Retenedor. The element stays open for the errorRetenido calls
			// and for endErrorRetenedor.
			try {
				escritoRetenido = false;
				errorRetenedorUnico = false;
				retenidos=0;
				writer.writeStartElement("Retenedor");
				writer.writeStartElement("Nif");
				writer.writeCharacters(nif);
				writer.writeEndElement();
				
				writer.writeStartElement("Orden");
				// orden must be non-null, because toString is called on it.
				writer.writeCharacters(orden.toString());
				writer.writeEndElement();
				writer.flush();
				empezadoRetenedor=true;
			} catch (XMLStreamException e) {
				this.getLog().severe(e.getMessage());
			}
		}
		

		/**
		 * Escribe los errores de un Retenido.
		 * Incluye <Retenido><Nif/><Orden/> una sola vez, despues escribe los errores y cierra </Retenido>
		 * @param lista errores del retenido
		 * @param nif
		 * @param indiceRetenido
		 */
		@Override
		public void errorRetenido( List<ErrorValidacionBean> lista, String nif, Integer indiceRetenido ) {
			try {
				// The list must hold at least one error, because the first one is read before the
				// loop to decide whether a Retenido element is opened.
				ErrorValidacionBean err = lista.get(0);
				// Codes R9001 to R9004 belong to the retenedor, not the retenido. If the first
				// error carries one of them, no Retenido is opened and the error goes straight
				// under Retenedor. Once the flag is set, later calls skip a list holding a single
				// error and open a Retenido for longer lists.
				if ( ! this.errorRetenedorUnico ){
                    String codigoError = err.getCodigo();
                    if ("R9001".equalsIgnoreCase(codigoError) || 
                    	"R9002".equalsIgnoreCase(codigoError) ||
                    	"R9003".equalsIgnoreCase(codigoError) ||
                    	"R9004".equalsIgnoreCase(codigoError) ){
						this.errorRetenedorUnico = true;
					}else{
						// Vamos a escribir el retenido
						this.escritoRetenido=true;
						writer.writeStartElement("Retenido");
						writer.writeStartElement("Nif");
						writer.writeCharacters(nif);
						writer.writeEndElement();
						
						writer.writeStartElement("Orden");
						writer.writeCharacters(indiceRetenido.toString());
						writer.writeEndElement();
					}
				}else{
					if ( this.errorRetenedorUnico && lista.size()==1 ){
						return;
					}else if(this.errorRetenedorUnico && lista.size()!=1 ){
						this.escritoRetenido=true;
						writer.writeStartElement("Retenido");
						writer.writeStartElement("Nif");
						writer.writeCharacters(nif);
						writer.writeEndElement();
						
						writer.writeStartElement("Orden");
						writer.writeCharacters(indiceRetenido.toString());
						writer.writeEndElement();						
					}
				}
				
				// These two track a Descendiente element that may stay open across loop passes, so
				// consecutive errors of the same descendant share one element.
				int indiceAnteriorDesc = 0;
				boolean descCerrado = true;
				final int numErrores = lista.size(); 
				for( int i=0; i< numErrores; i++ ){
					err = lista.get(i);
					String codigoError = err.getCodigo();
					String descripcion = err.getMensaje();
					String nombreCampo  = err.getPartida();
					Integer incideAsDes = err.getIndice(); 
					
		            if ( !("R9001".equalsIgnoreCase(codigoError) || 
		            	"R9002".equalsIgnoreCase(codigoError) ||
		            	"R9003".equalsIgnoreCase(codigoError) ||
		            	"R9004".equalsIgnoreCase(codigoError)) ){
		            	// Each ascendant error gets its own Ascendiente element, with Orden one
		            	// more than the zero-based index, after any open Descendiente is closed;
		            	// partida must be non-null for codes outside R9001 to R9004.
		            	if ( nombreCampo.equalsIgnoreCase(ASCENDIENTES) ){
		            		if ( ! descCerrado ){
		            			descCerrado = true;
		            			writer.writeEndElement();
		            		}
		            		writer.writeStartElement("Ascendiente");

		            		writer.writeStartElement(ORDEN2);
		            		Integer orden = incideAsDes + 1;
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
		            	}else if ( nombreCampo.equalsIgnoreCase(DESCENDIENTES) ){
		            		Integer orden = incideAsDes + 1;
		            		// A new Descendiente is opened only when the order changes or none is
		            		// open. Example: errors for indices 0, 0 and 2 give Descendiente Orden
		            		// 1 holding two Error elements, then Descendiente Orden 3 holding one,
		            		// which is closed after the loop.
		            		if ( orden != indiceAnteriorDesc || descCerrado ){
		            			if ( ! descCerrado ){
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
			            	indiceAnteriorDesc = orden;
			            	if ( orden != indiceAnteriorDesc ){
			            		writer.writeEndElement();
			            	}
		            	}else{
		            		// Any other field gives a plain Error directly inside the open
		            		// Retenido, after a pending Descendiente is closed.
		            		if ( ! descCerrado ){
		            			descCerrado = true;
		            			writer.writeEndElement();
		            		}
			            	writer.writeStartElement("Error");
			            	
			            	writer.writeStartElement(CODIGO);
			            	writer.writeCharacters(codigoError);
			            	writer.writeEndElement();
	
			            	writer.writeStartElement(DESCRIPCION);
			            	writer.writeCharacters(descripcion);
			            	writer.writeEndElement();
			            	
			            	writer.writeEndElement();
		            	}
		            }else{
		            	// Retenedor-level codes are written only while no earlier call for this
		            	// Retenedor has reached the end of the method; later ones are dropped.
		            	if ( this.retenidos == 0 ){
		            		if ( ! descCerrado ){
		            			descCerrado = true;
		            			writer.writeEndElement();
		            		}
			            	writer.writeStartElement("Error");
			            	
			            	writer.writeStartElement(CODIGO);
			            	writer.writeCharacters(codigoError);
			            	writer.writeEndElement();
	
			            	writer.writeStartElement(DESCRIPCION);
			            	writer.writeCharacters(descripcion);
			            	writer.writeEndElement();
			            	
			            	writer.writeEndElement();
			            	this.errorRetenedorUnico = true;
		            	}
		            }
		            codigoError = null;
		            descripcion = null;
		            nombreCampo = null;
		            incideAsDes = null;
				}
				
				// Cerrar el ultimo <Descendiente> si quedo abierto
				if ( ! descCerrado ){
					writer.writeEndElement();
				}
				// Closes the Retenido only if this call opened one.
				if ( this.escritoRetenido ){
					this.escritoRetenido = false;
					writer.writeEndElement();	
				}
				// Counted for each call that gets this far; the early return for a lone
				// retenedor-level error is not counted.
				this.retenidos++;
				writer.flush();
			} catch (XMLStreamException e) {
				this.getLog().severe(e.getMessage());
			}
		}
}
