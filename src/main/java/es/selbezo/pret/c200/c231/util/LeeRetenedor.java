/*
 * Reads a retentions XML file through a StAX reader that stays open between calls, in one of two
 * modes chosen by crearXMLReader. With soloLeer, readXml runs to the end of the file and collects
 * the name and NIF of each Retenedor for getLista, or only of the one at the requested index when
 * buscarRetenedor is set. Otherwise it fills the PerceptorBean with the nifret and aperet values
 * of the Retenedor at the requested index. It returns at that element's end tag and leaves the
 * reader positioned for the next call. indiceRetenedorLeido counts Retenedor elements from zero,
 * and preparamosLectura resets it.
 */
package es.selbezo.pret.c200.c231.util;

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
	 * Tag names this reader knows; tags not in the mapping give a null element, and their text is
	 * not collected.
	 */
	private enum Element {
		NIF, APELLIDOSNOMBRE, RETENEDOR, AEATRETENCIONESENTRADA2023,AEATRETENCIONESSALIDA2023, IDDOC,CODMODELO,EJERCICIO, RETENIDO
	}
	
	private XMLInputFactory factory = null;
	/**
	 * Maps local tag names to Element; lookups are case-sensitive.
	 */
	private final HashMap<String, Element> nameToTypeMapping = new HashMap<String, Element>();
	/**
	 * Text of the current element, replaced at each start tag and cleared after a known end tag.
	 */
	private StringBuilder currentText;
	private Element currentElement;
	private PerceptorBean modelo = null;
	/**
	 * Zero-based index of the last Retenedor start tag counted; -1 before the first one.
	 */
	int indiceRetenedorLeido = -1;
	int indiceRetenedorALeer;
	private ArrayList<NombreNif>  lista = null; 
	private NombreNif retenedor;
	/**
	 * Set at a Retenedor start tag and cleared at a Retenido start, so Nif and ApellidosNombre
	 * inside withheld persons are not taken as the withholder's.
	 */
	boolean estamosRetenedor = false;
	String nif;
	XMLStreamReader xmlReader = null;
	boolean importarXML = false;
	boolean buscarRetenedor = false;
	boolean soloLeer = false;

	public LeeRetenedor(){
		
		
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

	/**
	 * Call this before reading again from the start so that counting begins at -1 again; it does
	 * not rewind the reader.
	 */
	public void preparamosLectura(){
		this.indiceRetenedorLeido = -1;
	}
	
	/**
	 * The factory is built once, with external entities and DTD support turned off. A reader is
	 * created only when none exists, so while one is open the given stream is not used. The model
	 * and mode flags are replaced on every call.
	 */
	public void crearXMLReader (FileInputStream input, PerceptorBean modelo,
			boolean importarXML,  boolean buscarRetenedor,boolean soloLeer) throws XMLStreamException{
		if (factory == null){
			factory = XMLInputFactory.newInstance();
		    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false); // This disables DTDs entirely for that factory
		}
		if (xmlReader == null)
			xmlReader = factory.createXMLStreamReader(input);
		this.modelo = modelo;
		this.importarXML = importarXML;
		this.buscarRetenedor = buscarRetenedor;
		this.soloLeer = soloLeer;
	}
	
	/**
	 * Closing a StAX reader does not close the underlying input stream, which stays with the
	 * caller. The factory is dropped as well, so the next crearXMLReader builds a new one.
	 */
	public void cerrarReader(){
		try {
			if (lista != null)
				lista = null;
			if (xmlReader != null){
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
	 * Handles events from where the previous call stopped until ended reports the end of the
	 * requested Retenedor or the input runs out; in soloLeer mode ended never reports it, so the
	 * rest of the file is read.
	 */
	@Override
	public void readXml(int indiceRetenedorALeer) throws XMLStreamException {
		
		// Lee del reader el siguiente
		
		this.indiceRetenedorALeer = indiceRetenedorALeer;
		int eventType;
	        
		while (xmlReader.hasNext()) {
				eventType = xmlReader.next();
				switch (eventType) {
	            case XMLStreamConstants.START_ELEMENT:
	                startElement(xmlReader.getLocalName());
	                break;
	            case XMLStreamConstants.END_ELEMENT:
	            	if (ended(xmlReader.getLocalName()))
	            		return;
	            	break;
	            case XMLStreamConstants.CHARACTERS:
	                processText(xmlReader.getText());
	                break;
		        }
		   }
		 
		return;	 
	}
	
	
	
	/**
	 * Ignored header tags still get a fresh buffer, which is thrown away at the next start tag.
	 */
	private void startElement(String localName) throws XMLStreamException{
        currentElement = nameToTypeMapping.get(localName);
        currentText = new StringBuilder(256);
        // IdDoc, CodModelo y Ejercicio no se tratan
        if (currentElement == Element.IDDOC || currentElement == Element.CODMODELO || 
        		currentElement == Element.EJERCICIO)
        	return;
        
        // In list mode a new list starts at either root element, and Retenedor starts are counted
        // only when a single withholder is being searched for.
        if (soloLeer){
        	
        	// Estamos sólo listando los nombre y nif
            if (this.currentElement == Element.AEATRETENCIONESENTRADA2023){
            	lista = new ArrayList<NombreNif>();
            	estamosRetenedor = false;
            }
            if (this.currentElement == Element.AEATRETENCIONESSALIDA2023){
            	lista = new ArrayList<NombreNif>();
            	estamosRetenedor = false;
            }
            if (this.currentElement == Element.RETENEDOR){
            	if (buscarRetenedor)
            		indiceRetenedorLeido++;
            	estamosRetenedor = true;
            	retenedor = new NombreNif();
            } else if (this.currentElement == Element.RETENIDO){
            	estamosRetenedor = false;
            } 
        	return;
        }
        
		// In load mode the model is cleared at every Retenedor start, then the count advances so
		// that it can be compared with the index passed to readXml.
		if (this.currentElement == Element.RETENEDOR){
			modelo.borraDatos();
			indiceRetenedorLeido++;
			estamosRetenedor = true;
		} else if (this.currentElement == Element.RETENIDO){
			estamosRetenedor = false;
		} 
		
	}

	
	/**
	 * Mete un nuevo campo.
	 * @return true si hay que terminar 
	 */
	private boolean ended(String localName) {
		
		// Returns true only in load mode, at the end tag of the Retenedor whose count equals the
		// requested index.
		currentElement = nameToTypeMapping.get(localName);
		
        // At the end the character buffer must be available
        if (currentElement != null) {

        	// descartamos estos, se consideran ignorables
        	if (currentElement == Element.AEATRETENCIONESENTRADA2023
        			|| currentElement == Element.IDDOC || currentElement == Element.CODMODELO || 
        			currentElement == Element.EJERCICIO)
        		
        		return false;
        	
        	if (soloLeer){
            	// Enum names compared with these tag names ignoring case let only NIF,
            	// APELLIDOSNOMBRE and RETENEDOR through.
            	if (!"Retenedor".equalsIgnoreCase(currentElement.toString()) &&
            				!"Nif".equalsIgnoreCase(currentElement.toString()) &&
            				!"ApellidosNombre".equalsIgnoreCase(currentElement.toString()))
            			return false;

            	// Cogemos solo los nombres y nifs
            	switch (currentElement) {
    	            case NIF:
    	            	if (estamosRetenedor){
    	            		retenedor.setNif(currentText.toString());
    	            	}
    	                break;
    	            case APELLIDOSNOMBRE:
    	            	if (estamosRetenedor){
    	            		retenedor.setNombre(currentText.toString());
    	            	}
    	            	break;
    	            case RETENEDOR:
                		// With buscarRetenedor, only the withholder whose count equals the
                		// requested index is kept; without it, every withholder is kept.
                		if (buscarRetenedor && indiceRetenedorALeer == indiceRetenedorLeido){
                			lista.add(retenedor);
                		}else{
                			if (!buscarRetenedor){
                				lista.add(retenedor);
                			}
                		}
                		retenedor = null;
                		estamosRetenedor = false;
    	            	break;
    	            default:
    	            	break;
    	        }

            	
            // Resto de casos.
        	} else {
        	
	        	// si no es el retenedor buscado salimos de aquí
	        if (indiceRetenedorALeer != indiceRetenedorLeido)
	        	return false; 
	        
	        // Reached only for the requested withholder; end tags of other withholders have
	        // already returned false.
	        switch (currentElement) {
	            case NIF:
	            	// ponemos directamente el NIF
	            	if (estamosRetenedor){
	            		// When importarXML is set the text from the file is not used: the value
	            		// the model already holds under nifret is read and set again, and the same
	            		// holds for aperet below.
	            		if (! importarXML)
	            			modelo.setValor("nifret",currentText.toString());
	            		else{
	            			String nif = (String)modelo.getValor("nifret");
	            			modelo.setValor("nifret",nif);
	            		}
	            			
	            	}
	                break;
	            case APELLIDOSNOMBRE:
	            	// ponemos el Apellidos nombre en todo su esplendor
	            	if (estamosRetenedor){
	            		if (! importarXML)
	            			modelo.setValor("aperet", currentText.toString());
	            		else{
	            			String aperet = (String)modelo.getValor("aperet");
	            			modelo.setValor("aperet",aperet);
	            		}
	            	}
	            	break;
	            case RETENEDOR:
	            	// ya hemos montado todo, debemos salir
	            	estamosRetenedor = false;
	            	// Returning here skips the buffer clearing below; the next start tag replaces
	            	// the buffer anyway.
	            	return true;
	            default:
	            	break;
	        }
	        }
        
        // Liberamos recursos para el recolector.
        currentElement = null;
        currentText = null;
        }
        
        return false;
	}

	private void processText(String text) {
        // Text is kept only between a known start tag and its end, so whitespace between elements
        // after a known end tag is dropped.
        if (this.currentElement != null && this.currentText != null)
        	currentText.append(text);
	}

	@Override
	public List<String> getLista() {
		// Null until a root element has been read in list mode, and again after cerrarReader.
		if (lista == null)
			return null;
		
		ArrayList<String> hm = new ArrayList<String>();
		
		NombreNif nn = null;
		
		int numl = lista.size();
		for (int i = 0; i <numl;i++){
			nn = lista.get(i);
			// Each entry is the name, a hyphen, then the NIF; name A and NIF B give A-B.
			hm.add(nn.getNombre()+"-"+nn.getNif());
		}
		
		return hm;
	}
	
	/**
	 * Messages go to the logger named after PerceptorBeanImpl, not to one named after this class.
	 */
	private Logger getLog() {
		return Logger.getLogger(PerceptorBeanImpl.class
				.getName());
	}


}
