/*
 * Pull-parses a retentions XML file with StAX, reacting only to a fixed set of element names. In
 * reading-only mode (soloLeer) it walks the whole document and collects the name and NIF of every
 * Retenedor for getLista. With buscarRetenedor set, it collects only the Retenedor at the
 * requested position. Otherwise it copies the NIF and name of the requested Retenedor into the
 * model and stops when that Retenedor closes, leaving the reader positioned for a later readXml
 * call. crearXMLReader sets up the reader, preparamosLectura restarts the count, and cerrarReader
 * releases everything.
 */
package es.selbezo.pret.c200.c230.util;

import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.api.staxi.ILeeRetenedor;
import es.selbezo.pret.c200.imp.bean.PerceptorBeanImpl;
import es.selbezo.pret.c200.util.NombreNif;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

public class LeeRetenedor implements ILeeRetenedor {

	private static final long serialVersionUID = 1L;
	private XMLInputFactory factory = null;

	private enum Element {
		NIF, APELLIDOSNOMBRE, RETENEDOR,AEATRETENCIONESENTRADA2023,AEATRETENCIONESSALIDA2023,IDDOC,CODMODELO,EJERCICIO,RETENIDO
	}
	private Element currentElement;
	
	private final HashMap<String, Element> nameToTypeMapping = new HashMap<String, Element>();
	private StringBuilder currentText;

	private PerceptorBean modelo = null;
	/**
	 * Zero-based position of the last Retenedor start seen; it is -1 before the first one, so the
	 * first Retenedor is 0.
	 */
	int indiceRetenedorLeido=-1;
	int indiceRetenedorALeer;
	private ArrayList<NombreNif> lista = null;
	private NombreNif retenedor;
	/**
	 * True from a Retenedor start until its first Retenido or its end, so Nif and ApellidosNombre
	 * inside a Retenido are not taken as the retenedor's.
	 */
	boolean estamosRetenedor=false;
	String nif;
	
	XMLStreamReader xmlReader=null;
	
	boolean importarXML=false;
	boolean buscarRetenedor=false;
	boolean soloLeer=false;
	
	public LeeRetenedor() {
	    nameToTypeMapping.put("Nif", Element.NIF);
	    nameToTypeMapping.put("ApellidosNombre", Element.APELLIDOSNOMBRE);
	    nameToTypeMapping.put("Retenedor", Element.RETENEDOR);
	    nameToTypeMapping.put("IdDoc", Element.IDDOC);
	    nameToTypeMapping.put("AEATRetencionesEntrada2023", Element.AEATRETENCIONESENTRADA2023);
	    nameToTypeMapping.put("AEATRetencionesSalida2023", Element.AEATRETENCIONESSALIDA2023);
	    nameToTypeMapping.put("CodModelo", Element.CODMODELO);
	    nameToTypeMapping.put("Ejercicio", Element.EJERCICIO);
	    nameToTypeMapping.put("Retenido", Element.RETENIDO);
	}
	
	@Override
	public void preparamosLectura() {
		indiceRetenedorLeido = -1;
	}
	
	@Override
	public void crearXMLReader(FileInputStream input,PerceptorBean modelo,boolean importarXML,boolean buscarRetenedor,boolean soloLeer) throws XMLStreamException {
		if (factory==null) {
			factory = XMLInputFactory.newInstance();
			// DTD support and external entities are switched off, so the parser neither loads
			// external resources nor expands entities declared in the input.
			factory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			factory.setProperty("javax.xml.stream.supportDTD", false);
		}
		// An existing reader is kept, so the input argument is ignored until cerrarReader clears
		// it; the model and mode flags are replaced on every call.
		if (xmlReader==null) {
			xmlReader = factory.createXMLStreamReader(input);
		}
		this.modelo=modelo;
		this.importarXML=importarXML;
		this.buscarRetenedor=buscarRetenedor;
		this.soloLeer=soloLeer;
	}

	@Override
	public void cerrarReader() {

		try {
			if (lista!=null) {
				lista=null;
			}
			if (xmlReader!=null) {
				xmlReader.close();
				xmlReader=null;
			}
			modelo=null;
			factory=null;
		} catch (XMLStreamException e) {
			getLog().severe(e.getMessage());
		}	
	}
	
	@Override
	public void readXml(int indiceRetenedorALeer) throws XMLStreamException {
		this.indiceRetenedorALeer = indiceRetenedorALeer;

		// Runs to the end of the document unless ended reports that the requested Retenedor has
		// closed. In reading-only mode ended never returns true, so the whole document is read.
		while (xmlReader.hasNext()) {
	        final int eventType = xmlReader.next();
	        switch (eventType) {
	            case XMLEvent.START_ELEMENT:
					startElement(xmlReader.getLocalName());
					break;
	            case XMLEvent.CHARACTERS:
	            	processText(xmlReader.getText());
	       		    break;
	            case XMLEvent.END_ELEMENT:
	                if (ended(xmlReader.getLocalName())) {
	                	return;
	                }
	                break;
	            default:
                    break;
	        }
	    }
		
	}

	private void startElement(String localName) throws XMLStreamException 	{
		
		// Unknown names map to null, which makes processText discard their text; a fresh buffer
		// per element keeps text from carrying over between elements.
		this.currentElement = nameToTypeMapping.get(localName);
	    this.currentText = new StringBuilder(256);
		
		if (currentElement == Element.IDDOC || currentElement == Element.CODMODELO || currentElement == Element.EJERCICIO) {
			return;
		}
		
	    if (soloLeer) {
			if (currentElement == Element.AEATRETENCIONESENTRADA2023) {
				lista = new ArrayList<NombreNif>(); 
				estamosRetenedor = false;
				return;
			} 
			if (currentElement == Element.AEATRETENCIONESSALIDA2023) {
				lista = new ArrayList<NombreNif>(); 
				estamosRetenedor = false;
				return;
			} 
			if (currentElement == Element.RETENEDOR) {
				if (buscarRetenedor) {
					indiceRetenedorLeido++;
				}
				estamosRetenedor = true;
				retenedor = new NombreNif();
				return;
			}
			if (currentElement == Element.RETENIDO) {
				estamosRetenedor = false;
				return;
			}
	    } else {
	    	if (currentElement == Element.RETENEDOR) {
	    		// In model mode every Retenedor start clears the model, including starts of
	    		// Retenedores that were not requested.
	    		modelo.borraDatos();

				indiceRetenedorLeido++;
				estamosRetenedor = true;
				return;
			}
			if (currentElement == Element.RETENIDO) {
				estamosRetenedor = false;
				return;
			}
	    }
	}
	
	private boolean ended(String localName)
	{
		this.currentElement = nameToTypeMapping.get(localName);
	    if (currentElement == null) {
	    	return false;
	    }
	    
	    if (currentElement == Element.AEATRETENCIONESENTRADA2023 || currentElement == Element.IDDOC || currentElement == Element.CODMODELO || currentElement == Element.EJERCICIO) {
		    return false;
	    }	 
	    
	    
	    if (soloLeer) {
		    // The upper-case enum names are compared ignoring case, so only NIF, APELLIDOSNOMBRE
		    // and RETENEDOR pass this check.
		    if ("Retenedor".equalsIgnoreCase(currentElement.toString()) || "Nif".equalsIgnoreCase(currentElement.toString()) || "ApellidosNombre".equalsIgnoreCase(currentElement.toString())) {
		    	switch (currentElement) {
		        	case NIF:
		        		if (estamosRetenedor)
		        			retenedor.setNif(currentText.toString());
		        		break;
		        	case APELLIDOSNOMBRE:
		        		if (estamosRetenedor) { 
		        			retenedor.setNombre(currentText.toString());
		        		}
		        		break;
		        	case RETENEDOR:
		        		// With buscarRetenedor, only the Retenedor at the requested position is
		        		// kept; without it, every Retenedor is added.
		        		if (buscarRetenedor && indiceRetenedorALeer==indiceRetenedorLeido) {
		        			lista.add(retenedor);
		        		} else if (!buscarRetenedor) {
		        			lista.add(retenedor);
		        		}
		        		retenedor = null;
	        			estamosRetenedor = false;
		        		break;
		        	default:
		    	}
		    } else {
		    	return false;
		    }
	    } else {
		    // In model mode, end tags that belong to any Retenedor other than the requested one
		    // are ignored.
		    if (indiceRetenedorALeer!=indiceRetenedorLeido) {
		    	return false;
		    }
		    switch (currentElement) {
		    	case NIF:
	        		if (estamosRetenedor) {
	        			// When importarXML is set, the file's text is not used; the value the
	        			// model already holds is written back instead.
	        			if (!importarXML) {
	        				modelo.setValor("nifret", currentText.toString());
	        			} else {
	        				modelo.setValor("nifret", (String)modelo.getValor("nifret"));
	        			}
	        		}
	        		break;
	        	case APELLIDOSNOMBRE:
	        		if (estamosRetenedor) {
	        			if (!importarXML) {
	        				modelo.setValor("aperet", currentText.toString());
	        			} else {
	        				modelo.setValor("aperet", (String)modelo.getValor("aperet"));
	        			}
	        		}
	        		break;
	        	case RETENEDOR:
	        		estamosRetenedor = false;
	        		return true;
	        	default:
	    	}
	    }
	    // Clearing the buffer makes processText drop the whitespace between this end tag and the
	    // next start tag.
	    this.currentElement = null;
	    this.currentText = null;
	    return false;
	  }
	  
	  private void processText(String text) 
	  {
	    // One element's characters may arrive as several events, so they are appended to the
	    // buffer rather than replacing it.
	    if (this.currentElement != null && currentText!=null){
	      this.currentText.append(text);
	    }
	  }
	  
	@Override
	public List<String> getLista() {
		// Returns null until a reading-only pass has met an AEATRetencionesEntrada2023 or
		// AEATRetencionesSalida2023 start. Each entry is the name and the NIF joined by a hyphen.
		if (lista==null) {
			return null;
		}
		ArrayList<String> result = new ArrayList<String>();
		NombreNif nn;
		int numl=lista.size();
		for (int i=0;i<numl;i++) {
			nn=lista.get(i);
			result.add(nn.getNombre()+"-"+nn.getNif());
		}
		return result;
	}

	private Logger getLog() {
		return Logger.getLogger(PerceptorBeanImpl.class.getName());
	}
}
