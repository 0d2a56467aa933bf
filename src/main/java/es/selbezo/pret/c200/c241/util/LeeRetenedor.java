/*
 * Reads retention XML with a StAX pull parser in one of two modes chosen in `crearXMLReader`. With
 * `soloLeer`, it collects the Nif and ApellidosNombre of each `Retenedor` (or only the one at the
 * requested index when `buscarRetenedor` is set) into a list that `getLista` returns as
 * "nombre-nif" strings. Without it, it copies the requested retenedor's Nif and name into the
 * `PerceptorBean` model and stops at that retenedor's end tag. The reader is kept between
 * `readXml` calls, so each call resumes where the previous one stopped, until `cerrarReader`
 * releases it.
 */
package es.selbezo.pret.c200.c241.util;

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
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class LeeRetenedor implements ILeeRetenedor {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Enumeration Element che implementa un enumerado de los posibles tags existentes.
	 */

	private enum Element {
	 	/**
	 	 * Enum names equal the tag names apart from case, which lets `ended` compare them with
	 	 * `equalsIgnoreCase`.
	 	 */
	 	NIF, APELLIDOSNOMBRE, RETENEDOR, AEATRETENCIONESENTRADA2024, AEATRETENCIONESSALIDA2024, IDDOC, CODMODELO, EJERCICIO, RETENIDO 
	}
	
	private XMLInputFactory factory=null;
	/**
	 * Tag names missing from this map resolve to null and are ignored by every handler.
	 */
	private HashMap<String,LeeRetenedor.Element> nameToTypeMapping=new HashMap <String,LeeRetenedor.Element>();
	private StringBuilder currentText;
	private Element currentElement;
	private PerceptorBean modelo = null;
	/**
	 * 0-based index of the last `Retenedor` start tag seen; -1 means none yet, so the first
	 * retenedor gets index 0.
	 */
	int indiceRetenedorLeido = -1;
	int indiceRetenedorALeer;
	
	private ArrayList<NombreNif> lista = null;
	private NombreNif retenedor;
	boolean estamosRetenedor = false;
	
	String nif;
	XMLStreamReader xmlReader = null;
	boolean importarXML = false;
	boolean buscarRetenedor = false;
	/**
	 * Selects list-collecting mode instead of filling the model.
	 */
	boolean soloLeer = false;

	
	/**
	  Constructor de la clase LeeRetenedor
	 */
	public LeeRetenedor () {
		nameToTypeMapping.put("Nif",Element.NIF);
		nameToTypeMapping.put("ApellidosNombre",Element.APELLIDOSNOMBRE);
		nameToTypeMapping.put("Retenedor",Element.RETENEDOR);
		nameToTypeMapping.put("IdDoc",Element.IDDOC);
		nameToTypeMapping.put("AEATRetencionesEntrada2024",Element.AEATRETENCIONESENTRADA2024);
		nameToTypeMapping.put("AEATRetencionesSalida2024",Element.AEATRETENCIONESSALIDA2024);
		nameToTypeMapping.put("CodModelo",Element.CODMODELO);
		nameToTypeMapping.put("Ejercicio",Element.EJERCICIO);
		nameToTypeMapping.put("Retenido", Element.RETENIDO);
	}

	/**
	 * 
	 * Se seta el índice del retenedor leido a -1. Se usa en el parser
	 */
	@Override
	public void preparamosLectura() {
		// Restarts retenedor counting; it should be called before a pass in which indices are
		// compared.
		indiceRetenedorLeido = -1;
	}
	
	@Override
	public void crearXMLReader(FileInputStream input, PerceptorBean modelo, boolean importarXML,
			boolean buscarRetenedor , boolean soloLeer) throws XMLStreamException {
		// The factory is built once with external entities and DTD processing turned off, and it
		// is reused until `cerrarReader`.
		if (factory == null) {
			factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		}
		
		// An existing reader is kept, so `input` is ignored when a reader is already open and
		// parsing continues from its current position.
		if (xmlReader == null)
			xmlReader = factory.createXMLStreamReader(input);
		
		this.modelo = modelo;
		this.importarXML = importarXML;
		this.buscarRetenedor = buscarRetenedor;
		this.soloLeer= soloLeer;
		
	}
	
	@Override
	public void cerrarReader() {
		try {
			if (lista != null)
				lista = null;
			
			// Closing the reader forces the next `crearXMLReader` to open a new one.
			if (xmlReader != null) {
				xmlReader.close();
				xmlReader = null;
			}
			
			modelo = null;
			factory = null;
		} catch (XMLStreamException e) {
			  getLog().severe(e.getMessage());
		  }
	}
	
	/**
	 * Realiza la lectura del XML 
	 * @param indiceRetenedorALeer El índice de retenedor a leer
	 * @throws XMLStreamException
	 */
	@Override
	public void readXml(int indiceRetenedorALeer) throws XMLStreamException {
		
		this.indiceRetenedorALeer = indiceRetenedorALeer; 
				
		// Dispatches start, end and text events; the loop ends early only when `ended` reports
		// that the target retenedor was completed.
		while(xmlReader.hasNext()) {
			int eventType = xmlReader.next();
			switch(eventType){
		 	case XMLStreamConstants.START_ELEMENT:
		 		startElement(xmlReader.getLocalName());		 		
		 		break;
		 	case XMLStreamConstants.END_ELEMENT:
		 		boolean fin = ended(xmlReader.getLocalName());
		 		if (fin)
		 			return;
		 		break;
		 	case XMLStreamConstants.CHARACTERS:
		 		processText(xmlReader.getText());
		 		break;
			} 
		}
	}

	/**
	 * Procesa la apertura de un tag
	 * @param localName
	 * @throws XMLStreamException
	 */
	private void startElement(String localName) throws XMLStreamException {
		
		currentElement = nameToTypeMapping.get(localName);
		// Text is gathered only since the latest start tag, so each recognised leaf element gets
		// its own text.
		currentText = new StringBuilder(256);
		
		
		// The header elements carry nothing this reader uses.
		if (currentElement == Element.IDDOC ||
			currentElement == Element.CODMODELO ||
			currentElement == Element.EJERCICIO){
			return;
		}
		
		if (soloLeer) {
			
			// A root start tag replaces any earlier list.
			if (currentElement == Element.AEATRETENCIONESENTRADA2024) {
				 lista = new ArrayList <NombreNif> (); 
				 estamosRetenedor = false;
			}
			
			if (currentElement == Element.AEATRETENCIONESSALIDA2024) {
				 lista = new ArrayList <NombreNif> (); 
				 estamosRetenedor = false;
			}
			
			if(currentElement == Element.RETENEDOR) {
				// Only counts when searching by index, so `ended` can compare the count with the
				// target.
				if (buscarRetenedor)
					indiceRetenedorLeido++;
				
				estamosRetenedor = true;
				retenedor = new NombreNif();
				return;
			} else if (currentElement == Element.RETENIDO) {		
				estamosRetenedor = false;
				return;
			}
			
		} else {
			if (currentElement == Element.RETENEDOR){
				//limpiar
				modelo.borraDatos();
				indiceRetenedorLeido++;
				estamosRetenedor = true;
				return;
			} else if (currentElement == Element.RETENIDO) {
				estamosRetenedor = false;
				return;
			}
		}
		
	}

	/**
	 * Procesa el cierre de un tag
	 * @param localName
	 * @return true al terminar de leer el retenedor buscado
	 */
	private boolean ended(String localName) {
		
		currentElement = nameToTypeMapping.get(localName);
		
		if(currentElement != null) {  
			
			if(currentElement == Element.AEATRETENCIONESENTRADA2024) {
				return false;
			}
			
			if (currentElement == Element.IDDOC ||
				currentElement == Element.CODMODELO ||
				currentElement == Element.EJERCICIO){
				return false;
			}
						
			if(soloLeer) {
				
				// Only `Retenedor`, `Nif` and `ApellidosNombre` end tags are processed; the checks
				// use `estamosRetenedor`, so the retenido's `Nif` is ignored.
				if (!"Retenedor".equalsIgnoreCase(currentElement.toString()) && 
						!"Nif".equalsIgnoreCase(currentElement.toString()) && 
						!"ApellidosNombre".equalsIgnoreCase(currentElement.toString())) 
					return false;
				
				switch (currentElement) {
					case NIF : 
						if (estamosRetenedor) 
							retenedor.setNif(currentText.toString());
						break;
					case APELLIDOSNOMBRE : 
						if (estamosRetenedor)
							retenedor.setNombre(currentText.toString());
						break;
					case RETENEDOR : 
						// Adds the retenedor when not searching, or when searching and its index
						// is the requested one.
						if (buscarRetenedor && indiceRetenedorALeer == indiceRetenedorLeido)
							lista.add(retenedor);
						else  if (!buscarRetenedor)
							lista.add(retenedor);
						
						retenedor = null;
						estamosRetenedor = false;
						break;
					default 	: break;
				}				
			} else {
				// Every end tag outside the requested retenedor is ignored.
				if (indiceRetenedorALeer != indiceRetenedorLeido) 
					return false;
				
				switch (currentElement) {
					case NIF : 
						if (estamosRetenedor) {
							// When `importarXML` is set, the model keeps its current value instead
							// of the file's.
							if (!importarXML)
								modelo.setValor("nifret", currentText.toString());
							else
								modelo.setValor("nifret", (String) modelo.getValor("nifret"));
						}
						break;
						
					case APELLIDOSNOMBRE : 
						if (estamosRetenedor)
							if (!importarXML)
								modelo.setValor("aperet", currentText.toString()); 
							else
								modelo.setValor("aperet", (String) modelo.getValor("aperet"));
						
						break;
						
					case RETENEDOR : 
						// Returning true makes `readXml` stop right after the requested retenedor.
						estamosRetenedor = false;
						return true;
						
					default 	: break;
			 	}	
			}
			
			currentElement = null;
			currentText = null;
		}
			
		return false;
	}

	/**
	 * Acumula el texto del tag actual
	 * @param text
	 */
	private void processText(String text) {
		// Text arriving before any recognised start tag, or inside unmapped elements, is dropped.
		if(currentElement != null && currentText != null)
			currentText.append(text);
	}
	
	/**
	 * Devuelve la lista de retenedores
	 * @return lista de textos "nombre-nif" de los retenedores
	 */
	@Override
	public List<String> getLista() {
		
		// Null when no root start tag was seen in `soloLeer` mode or after `cerrarReader`.
		if (lista == null)
			return null;
		
		ArrayList <String> hm = new ArrayList <String> ();
	    
		NombreNif nn;
		int numl = lista.size();
		for (int i = 0; i < numl ; i++) {
			nn = lista.get(i);
			hm.add(nn.getNombre() + "-" + nn.getNif());
		}
		return hm;
	}
	
	private Logger getLog() {
		return java.util.logging.Logger.getLogger( PerceptorBeanImpl.class.getName() );
	}

}
