/*
 * Reads a withholding XML file with a StAX stream reader in one of two modes chosen in
 * crearXMLReader. With soloLeer it reads the whole document and collects the name and NIF of each
 * Retenedor, or only the one at the wanted index when buscarRetenedor is set, for getLista.
 * Otherwise each readXml call loads one Retenedor's fields into the PerceptorBean and stops at its
 * end tag, so a later call continues from there. Calls run crearXMLReader, preparamosLectura,
 * readXml, then cerrarReader, with the reader and indiceRetenedorLeido carrying state between
 * them.
 */
package es.selbezo.pret.c200.c240.util;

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

public class LeeRetenedor implements ILeeRetenedor {

	private static final long serialVersionUID = 1L;
	/**
	 * Cualquier elemento que tenga el mismo nombre que esta enumeración requiere que se registre su
	 * nombre en el mapa nameToTypeMapping.
	 */
	private static enum Element {

		NIF, APELLIDOSNOMBRE, RETENEDOR, AEATRETENCIONESENTRADA2024, AEATRETENCIONESSALIDA2024, IDDOC, CODMODELO, EJERCICIO, RETENIDO 
	}
	private XMLInputFactory factory = null;

	/**
	 * Asigna el nombre del elemento a la enumeración.
	 */
	private final HashMap<String, Element> nameToTypeMapping = new HashMap<String, Element>();

	/**
	 * Campos que recogerán la información leída
	 */
	private StringBuilder currentText;
	private Element currentElement;
	private PerceptorBean modelo = null;
	/**
	 * Zero-based index of the last Retenedor start seen; it starts at -1 so the first Retenedor
	 * becomes 0, and it persists across readXml calls.
	 */
	int indiceRetenedorLeido = -1;
	int indiceRetenedorALeer;
	private ArrayList<NombreNif> lista = null;
	private NombreNif retenedor;
	/**
	 * True from a Retenedor start until its first Retenido or its end, so Nif and ApellidosNombre
	 * inside a Retenido are not taken as the retenedor's.
	 */
	boolean estamosRetenedor = false;
	String nif;
	XMLStreamReader xmlReader = null;
	boolean importarXML = false;
	boolean buscarRetenedor = false;
	boolean soloLeer = false;

	/**
	 * Registra el nombre del elemento para cada elemento.
	 */
	public LeeRetenedor(){
		nameToTypeMapping.put("Nif", Element.NIF);
		nameToTypeMapping.put("ApellidosNombre", Element.APELLIDOSNOMBRE);
		nameToTypeMapping.put("Retenedor", Element.RETENEDOR);
		nameToTypeMapping.put("IdDoc", Element.IDDOC);
		nameToTypeMapping.put("AEATRetencionesEntrada2024", Element.AEATRETENCIONESENTRADA2024);
		nameToTypeMapping.put("AEATRetencionesSalida2024", Element.AEATRETENCIONESSALIDA2024);
		nameToTypeMapping.put("CodModelo", Element.CODMODELO);
		nameToTypeMapping.put("Ejercicio", Element.EJERCICIO);
		nameToTypeMapping.put("Retenido", Element.RETENIDO);
	}

	/**
	 * Restarts the count so the next Retenedor read is index 0.
	 */
	public void preparamosLectura(){
		indiceRetenedorLeido = -1;
	}

	/**
	 * The reader is built only when none exists, so a different stream passed later is ignored
	 * until cerrarReader drops the current one; the model and mode flags are replaced on every
	 * call.
	 */
	public void crearXMLReader(FileInputStream input, PerceptorBean modelo, boolean importarXML, boolean buscarRetenedor, boolean soloLeer) throws XMLStreamException {
		if(factory == null ){
			/**
			 * Se crea una sola vez por instancia.
			 */
			factory = XMLInputFactory.newInstance();
			// With external entities and DTD support turned off, the reader does not resolve them.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		}
		if(xmlReader == null) {
			xmlReader = factory.createXMLStreamReader(input);
		}
		this.modelo = modelo;
		this.importarXML = importarXML;
		this.buscarRetenedor = buscarRetenedor;
		this.soloLeer = soloLeer;
	}
	/**
	 * XMLStreamReader.close does not close the input stream, which stays with the caller; dropping
	 * the factory makes the next crearXMLReader build a new one.
	 */
	public void cerrarReader() {
		try {
			if (lista != null) {
				lista = null;
			}
			if(xmlReader != null) {
				xmlReader.close();
				xmlReader = null;
			}
			modelo= null;
			factory=null;
		} catch (XMLStreamException e) {
			getLog().severe(e.getMessage());
		}
	}

	/**
	 * Returns early only when ended reports the end of the wanted Retenedor, which happens only
	 * when soloLeer is false, so in soloLeer mode the rest of the document is read.
	 */
	public void readXml(int indiceRetenedorALeer) throws XMLStreamException {
		this.indiceRetenedorALeer = indiceRetenedorALeer;
        while (xmlReader.hasNext()) {
             int eventType = xmlReader.next();

             switch (eventType) {
                  case XMLStreamReader.START_ELEMENT:
                    startElement(xmlReader.getLocalName());
                    break;
                  case XMLStreamReader.END_ELEMENT:
                    if (ended(xmlReader.getLocalName())) {
                    	return;
                    }
                    break;
                  case XMLStreamReader.CHARACTERS:
                    processText(xmlReader.getText());
                    break;
             }
        }
}

	/**
	 * Asignamos el elemento al mapa de enumeraciones.
	 * @param localName
	 * @throws XMLStreamException
	 */
	private void startElement(String localName) throws XMLStreamException {
		// Names absent from the map give null, and processText then ignores their text; a fresh
		// buffer per start tag keeps only text read after the latest one.
		currentElement = nameToTypeMapping.get(localName);
		currentText = new StringBuilder(256);
		if(currentElement == Element.IDDOC || currentElement == Element.CODMODELO || currentElement == Element.EJERCICIO){
			return;
		}
		if(soloLeer){
			// Each root start gives a new, empty list.
			if(currentElement == Element.AEATRETENCIONESENTRADA2024){
				lista =  new ArrayList<NombreNif>();
				estamosRetenedor = false;
			};
			if(currentElement == Element.AEATRETENCIONESSALIDA2024){
				lista =  new ArrayList<NombreNif>();
				estamosRetenedor = false;
			};
			if(currentElement == Element.RETENEDOR){
				// Counted only when searching, since only then is the index compared with
				// indiceRetenedorALeer.
				if(buscarRetenedor){
					indiceRetenedorLeido++;
				}
				estamosRetenedor = true;
				retenedor = new NombreNif();
				return;
			}
			if(currentElement == Element.RETENIDO){
				estamosRetenedor = false;
				return;
			}
			return;
		}
		else{
			if(currentElement == Element.RETENEDOR){
				// borraDatos runs at every Retenedor start, before any index check, so it is
				// called for skipped retenedores too.
				modelo.borraDatos();
				indiceRetenedorLeido++;
				estamosRetenedor = true;
				return;
			}
			if(currentElement == Element.RETENIDO){
				estamosRetenedor = false;
				return;
			}
			return;
	   }
	}

	/**
	 * Una vez hecho el tratamiento oportuno al elemento finalizado se eliminan los datos almacenados en los campos de la clase.
	 * En el caso de los elementos contenedores no hay que hacer nada y por tanto continuamos con la siguiente lectura.
	 * @param localName
	 * @return true cuando termina el retenedor que se quería leer
	 */
	private boolean ended(String localName) {
		// Unknown names return false without clearing the buffer.
		currentElement = nameToTypeMapping.get(localName);
		if (currentElement == null){
			return false;
		}
		// Elementos contenedores que no tienen info en los nodos
		if(currentElement == Element.AEATRETENCIONESENTRADA2024 ||currentElement == Element.IDDOC
				|| currentElement == Element.CODMODELO || currentElement == Element.EJERCICIO) {
			return false;
		}
		if(soloLeer){
			// The enum constant's name is compared ignoring case, so only the RETENEDOR, NIF and
			// APELLIDOSNOMBRE ends go on; others such as Retenido return here.
			if(!("Retenedor".equalsIgnoreCase(currentElement.toString())|| "Nif".equalsIgnoreCase(currentElement.toString())||"ApellidosNombre".equalsIgnoreCase(currentElement.toString())) ) {
				return false;
			}
			switch (currentElement) {
			case NIF:
				if(estamosRetenedor){
					retenedor.setNif(currentText.toString());
				}
				break;
			case APELLIDOSNOMBRE:
				if(estamosRetenedor){
					retenedor.setNombre(currentText.toString());
				}
				break;
			case RETENEDOR:
				// Example: with buscarRetenedor and index 2, only the third Retenedor in the file
				// is added; without buscarRetenedor every one is.
				if(buscarRetenedor && indiceRetenedorALeer == indiceRetenedorLeido) {
					lista.add(retenedor);
				}
				else if(!buscarRetenedor){
					lista.add(retenedor);
				}
				retenedor = null;
				estamosRetenedor = false;
				break;
			default:
				break;
			}
		}
		else{
			// Elements of other retenedores are skipped; the index was already advanced at the
			// start tag.
			if(indiceRetenedorALeer != indiceRetenedorLeido){
				return false;
			}
			switch (currentElement) {
			case NIF:
				if(estamosRetenedor){
					if(!importarXML){
						modelo.setValor("nifret", currentText.toString());
					}
					else{
						// With importarXML the model's own value is written back as it stands, so
						// the text read from the file is not used.
						modelo.setValor("nifret", (String)modelo.getValor("nifret"));
					}
				}
				break;
			case APELLIDOSNOMBRE:
				if(estamosRetenedor){
					if(!importarXML){
						modelo.setValor("aperet", currentText.toString());
					}
					else{
						modelo.setValor("aperet", (String)modelo.getValor("aperet"));
					}
				}
				break;
			case RETENEDOR:
				estamosRetenedor = false;
				// Returning true makes readXml stop right after this end tag.
				return true;
			default:
				break;
			}
		}
		// Clearing both stops processText from collecting the whitespace between elements until
		// the next start tag.
		currentElement = null;
		currentText = null;
		return false;
	}

	/**
	 * Acumula el texto del elemento en curso.
	 * @param text
	 */
	private void processText(final String text) {
		if (currentElement != null && currentText != null) {
			currentText.append(text);
		}
	}
	public List<String> getLista(){
		// Null before a root element is read in soloLeer mode or after cerrarReader; otherwise one
		// "nombre-nif" string per collected Retenedor, in file order.
		if(lista == null){
			return null;
		}
		ArrayList<String> hm = new ArrayList<String>();
		int numl  = lista.size();
		NombreNif nn;
		for(int i=0; i< numl; i++){
			nn = lista.get(i);
			hm.add(nn.getNombre()+"-"+nn.getNif());
		}
		return hm;
	}

	private Logger getLog() {
        return Logger.getLogger(PerceptorBeanImpl.class.getName());
	}
}
