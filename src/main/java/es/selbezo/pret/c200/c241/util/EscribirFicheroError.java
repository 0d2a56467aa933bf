/*
 * Writes a validation-error report as an ISO-8859-1 XML file through a StAX stream writer held in
 * the `writer` field that every method shares. The expected order is `startDocument`, which opens
 * the file and the `AEATRetencionesError2024` root, then `empiezaErrorNormal` and any general
 * errors. Each retenedor then goes through `empiezaErrorRetenedor`, one `errorRetenido` call per
 * retenido with errors, and `endErrorRetenedor`, and `endDocument` closes the root and the file.
 * The boolean flags record which of these stages has been reached. Every write is flushed at once,
 * and `XMLStreamException` or I/O failures are logged instead of thrown.
 */
package es.selbezo.pret.c200.c241.util;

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

public class EscribirFicheroError implements IEscribirError{
	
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
	     * Number of `errorRetenido` calls made since the current `Retenedor` was opened; only the
	     * first call (value 0) may write R9001–R9004 errors.
	     */
	    int retenidos = 0;
	    boolean empezadoRetenedor = false;
	    /**
	     * Set by `empiezaErrorNormal` and also by `endErrorRetenedor`; cleared only by
	     * `endDocument`.
	     */
	    boolean empezadoErrorNormal = false;
	    boolean terminado = false;
	    /**
	     * True once a retenedor-level code (R9001–R9004) has been met for the current retenedor;
	     * it changes how later `errorRetenido` calls open their `Retenido` element.
	     */
	    boolean errorRetenedorUnico = false;
		/**
		 * True while a `Retenido` element is open and still has to be closed at the end of
		 * `errorRetenido`.
		 */
		boolean escritoRetenido = false;
	    
	    	    
	    /**
	     * Logs under the logger named after `PerceptorBeanImpl`, not this class.
	     */
	    private Logger getLog() {
	    	return Logger.getLogger( PerceptorBeanImpl.class.getName() );
	    }
	    
	    /**
	     * Devuelve true si se ha terminado la escritura del fichero, cerrando el fichero
	     * @return
	     */
	    @Override
	    public boolean isTerminado() {
	    	return terminado;
	    }
	    
	    /**
	     * Devuelve true si se han empezado a escribir errores normales
	     * @return
	     */
	    @Override
	    public boolean isEmpezadoErrorNormal() {
	    	return empezadoErrorNormal;
	    }
	    
	    /**
	     * Devuelve true si se han empezado a escribir errores de un retenedor
	     * @return
	     */
	    @Override
	    public boolean isEmpezadoRetenedor() {
	    	return empezadoRetenedor;
	    }
	
	    /**
	     * Empieza el documento en el fichero que se pasa como parámetro
	     * @param ficheroError
	     */
	    @Override
		public void startDocument(File ficheroError) {
	    	xof = XMLOutputFactory.newInstance();
	    	writer = null;
	      try {
	    	os = new FileOutputStream(ficheroError);
	    	// The writer's byte encoding must match the encoding declared on the next line, or the
	    	// declaration would misdescribe the file's bytes.
	    	writer=xof.createXMLStreamWriter(os,"ISO-8859-1");
	    	xof = null;
	        writer.writeStartDocument("ISO-8859-1","1.0");
	        // The root element stays open until `endDocument` writes its end tag.
	        writer.writeStartElement("AEATRetencionesError2024");
	        writer.flush();
	      } catch (XMLStreamException e) {
			  getLog().severe(e.getMessage());
		  }catch (FileNotFoundException e) {
			  getLog().severe(e.getMessage());
		  }
	    }
        
	    /**
	     * Cierra el documento
	     */
	    @Override
	    public void endDocument() {
	      try {
		      // Closes the root element opened in `startDocument`.
		      writer.writeEndElement();
		      writer.writeEndDocument();
		      writer.flush();
		      // `XMLStreamWriter.close` does not close the underlying stream, so `os` is flushed
		      // and closed separately afterwards.
		      writer.close();
		      os.flush();
		      os.close();
		      writer = null;
		      
		      // Clears the stage flags and marks the report finished for `isTerminado`.
		      empezadoRetenedor = false;
		      empezadoErrorNormal = false;
		      terminado = true;
		      os = null;
		    }catch (XMLStreamException e) {
			   getLog().severe(e.getMessage());
		      }catch (IOException e) {
			   getLog().severe(e.getMessage());
		      }
	    }

	    /**
	     * Writes a document-level `ErrorGeneral` from a caller-supplied line, position and text;
	     * `linea` and `pos` must be non-null because `toString` is called on them.
	     */
	    @Override
		public void escribirErrorImportacion(Integer linea, Integer pos, String desc) {
	    	
			try {
				writer.writeStartElement("ErrorGeneral");
				
				writer.writeStartElement("Linea");
				writer.writeCharacters(linea.toString());
				writer.writeEndElement();
				
				writer.writeStartElement("Posicion");
				writer.writeCharacters(pos.toString());
				writer.writeEndElement();
				
				writer.writeStartElement(DESCRIPCION);
				writer.writeCharacters(desc);
						
				//close <Descripcion/>
				writer.writeEndElement();
				writer.writeEndElement();
				
				writer.flush();
			} catch (XMLStreamException e) {
				getLog().severe(e.getMessage());
			}
		}
		
	    /**
	     * Escribimos un error de validación a nivel de Documento y no de partida. Ponemos la linea, la posición y la descripción del error
	     * @param event
	     */
	    @Override
		public void escribirErrorGeneral(SAXParseException event) {
	    	
			try {
				Integer integ = null;
				writer.writeStartElement("ErrorGeneral");
				
				
				writer.writeStartElement("Linea");
				// SAX reports -1 for the line or column when the location is unknown, and that
				// value is written as it is.
				integ = event.getLineNumber();
				writer.writeCharacters(integ.toString());
				writer.writeEndElement();
				
				writer.writeStartElement("Posicion");
				integ  = event.getColumnNumber();
				writer.writeCharacters(integ.toString());
				writer.writeEndElement();
				
				integ = null;
				
				writer.writeStartElement(DESCRIPCION);
				writer.writeCharacters(event.getMessage());
						
				//close <Descripcion/>
				writer.writeEndElement();
				writer.writeEndElement();
				
				writer.flush();
		      }catch (XMLStreamException e) {
					getLog().severe(e.getMessage());
			}
	    }
	    

		/**
	     * Cerramos el tag con los errores de un retenedor
	     */
	    @Override
	    public void endErrorRetenedor() {
		      try {
		    	  //close </Retenedor>
				  writer.writeEndElement();
				  writer.flush();
				  empezadoRetenedor = false;
				  // Closing a retenedor also marks normal errors as started.
				  empezadoErrorNormal = true;
		      }catch (XMLStreamException e) {
				  getLog().severe(e.getMessage());
			  }
	    }
	    
	    /**
		 * Empieza el propio modelo en el XML de Errores. El inicio consta del tag IdDoc con el código de modelo y el ejercicio
		 */
	    @Override
	    public void empiezaErrorNormal() {
		      try {
		    	  writer.writeStartElement("IdDoc");
				  writer.writeStartElement("CodModelo");
				  // Model code and exercise are fixed literals, not read from any input.
				  writer.writeCharacters("RET");
				  writer.writeEndElement();
				  
				  writer.writeStartElement("Ejercicio");
				  writer.writeCharacters("2024");
				  writer.writeEndElement();
				  
				  //close </IdDoc>
				  writer.writeEndElement();
				  
				  writer.flush();
				  
				  empezadoErrorNormal = true;
		      }catch (XMLStreamException e) {
				  getLog().severe(e.getMessage());
			  }
	    }
	    
	    /**
	     * Empieza un retenedor irá seguido del nif del retenedor y del orden de retenedor
	     * @param nif
	     * @param orden
	     */
	    @Override
	    public void empiezaErrorRetenedor(String nif, Integer orden) {
		      try {
		    	  // Resets the per-retenedor state that `errorRetenido` relies on for the new
		    	  // `Retenedor`.
		    	  escritoRetenido = false;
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
		      }catch (XMLStreamException e) {
				  getLog().severe(e.getMessage());
			  }
		}
	    
	   /**
	    * Se empieza un retenido : 
	    * 
	    * @param lista - La lista de errores
	    * @param nif
	    * @param indiceRetenido - Indice del retenido en el XML
	    * 
	    * El algoritmo es algo curioso, pues para evitar dar error "N" veces el error de un NIF
	    *  - Miramos si el primero es error que fuerza a no mirar mas
	    * Tras esto, recorremos la lista y solo si no hemos tenido el error singular, vamos escribiendo errores
	    * 
	    */
	    @Override
		public void errorRetenido(List<ErrorValidacionBean> lista, String nif, Integer indiceRetenido) {
		      try {
		    	  int indiceAnteriorDesc = 0;
		    	  
		    	  // `lista` must hold at least one error; `get(0)` throws
		    	  // `IndexOutOfBoundsException`, which the catch block below does not handle.
		    	  ErrorValidacionBean err = lista.get(0);
		    	  if (!errorRetenedorUnico) {		    		  
			    		  String codigoError = err.getCodigo();			    		  
			    		  
			    		  // On the first call for this retenedor, a `Retenido` element is opened
			    		  // only if the first error is not a retenedor-level code. Otherwise the
			    		  // flag is set, no `Retenido` is written, and the loop below places the
			    		  // R900x error directly under `Retenedor`.
			    		  if (!"R9001".equalsIgnoreCase(codigoError) && !"R9002".equalsIgnoreCase(codigoError) 
			    				  && !"R9003".equalsIgnoreCase(codigoError) && !"R9004".equalsIgnoreCase(codigoError)) {
			    			  escritoRetenido = true;
							  writer.writeStartElement("Retenido");
							  
					    	  writer.writeStartElement("Nif");
							  writer.writeCharacters(nif);
							  writer.writeEndElement();
							  
							  writer.writeStartElement(ORDEN2);
							  writer.writeCharacters(indiceRetenido.toString());
							  writer.writeEndElement();				    		  
			    		  } else {
			    			  //si el primer error es R9001...R9004 no escribimos el retenido
			    			  errorRetenedorUnico = true;
			    		  }
		    	  } else {
		    		  
		    		  // On later calls after a retenedor-level error, a single-error list is
		    		  // assumed to repeat that error and nothing is written. Longer lists open a
		    		  // `Retenido`, and their R900x entries are skipped in the loop because
		    		  // `retenidos` is no longer 0.
		    		  if (errorRetenedorUnico && lista.size() == 1)
		    			  return;
		    		  else if (errorRetenedorUnico && lista.size() != 1) {
		    			  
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
		    	  
		    	  // Tracks whether a `Descendiente` element is still open; every other kind of
		    	  // output must close it first so that elements nest correctly.
		    	  boolean descCerrado = true;
		    	  
		    	  int numErrores = lista.size();	    	  
		    	  for (int i = 0;i  < numErrores ; i++) {
		    		  err = lista.get(i);
		    		  String codigoError = err.getCodigo();
		    		  String descripcion = err.getMensaje();
		    		  
		    		  String nombreCampo = err.getPartida();
		    		  Integer incideAsDes = err.getIndice();
		    		  
		    		  if (!"R9001".equalsIgnoreCase(codigoError) && !"R9002".equalsIgnoreCase(codigoError)
		    				  && !"R9003".equalsIgnoreCase(codigoError) && !"R9004".equalsIgnoreCase(codigoError)) {
		    			  // Each ascendiente error gets its own `Ascendiente` element with no
		    			  // grouping, and its `Orden` is the 0-based index plus 1.
		    			  if (nombreCampo.equalsIgnoreCase(ASCENDIENTES)) {
		    				  if (!descCerrado) {
		    					  descCerrado = true;
		    					  //closes </Descendiente>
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
		    		  	
							//close <Error>
							writer.writeEndElement();		    		  	
								    		  		  	
						      //close </Ascendiente>
						      writer.writeEndElement();
		    			  } else if (nombreCampo.equalsIgnoreCase(DESCENDIENTES)) {
		    				  // Consecutive descendiente errors with the same index share one
		    				  // `Descendiente`. For example, indices 0, 0, 1 produce
		    				  // `Descendiente` Orden 1 with two `Error` elements, then Orden 2
		    				  // with one. Because `indiceAnteriorDesc` starts at 0 and `orden` is
		    				  // at least 1, the first such error always opens an element.
		    				  Integer orden = incideAsDes + 1;
		    				  if (orden.intValue() != indiceAnteriorDesc) {
		    					  if (indiceAnteriorDesc != 0 && !descCerrado) {
		    						  //closes </Descendiente>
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
		    		  	
							//close <Error>
							writer.writeEndElement();
							indiceAnteriorDesc = orden.intValue();
							
							if (orden.intValue() != indiceAnteriorDesc) {
			    				  
			    				  //closes </Descendiente>
								  writer.writeEndElement();
							}
		    			  }  	else {
		    				  // Errors for any other partida go straight under `Retenido` as a
		    				  // bare `Error`.
		    				  if (!descCerrado) {
		    					  descCerrado = true;
		    					  //closes </Descendiente >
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
		    				  
		    			  
		    		  } else {
		    			  // Retenedor-level codes are written only on the retenedor's first call,
		    			  // directly under `Retenedor` when no `Retenido` was opened.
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
					    			  
							  	//close <Error>
							  	writer.writeEndElement();
							  	
							  	errorRetenedorUnico = true;
						  }
		    		  }
		    		  
		    		  codigoError = null;
		    		  descripcion = null;
		    		  nombreCampo = null;
		    		  incideAsDes = null;
		    	  }
		    	  
		    	  // Closes the last `Descendiente` group, since the loop closes one only when a
		    	  // different element follows it.
		    	  if (!descCerrado) {
		    		  //closes </Descendiente>
		    		  writer.writeEndElement();
		    	  }
		    	  
		    	  if (escritoRetenido) {
		    		  escritoRetenido = false;
		    		  //close </Retenido>
		    		  writer.writeEndElement();
		    	  }
		    	  
				  // Counts the call even when nothing was written, which stops later calls from
				  // writing R900x errors.
				  retenidos++;
				  writer.flush();
		      } catch (XMLStreamException e) {
				  getLog().severe(e.getMessage());
			  }
		}
	    
}
