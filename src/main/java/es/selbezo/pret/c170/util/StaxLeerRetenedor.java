package es.selbezo.pret.c170.util;

import es.selbezo.pret.c170.api.bean.PerceptorBean;
import es.selbezo.pret.c200.util.NombreNif;

import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** Lee el nif y el nombre de todos los retenedores que se encuentran en el fichero XML de entrada. **/ 
public class StaxLeerRetenedor implements Serializable {

	private static final long serialVersionUID = 1L;

	private XMLInputFactory factory = null;
	private final HashMap<String, Element> nameToTypeMapping = new HashMap<String, Element>();
	private StringBuilder currentText;
	private Element currentElement;
	private PerceptorBean modelo = null;
	int indiceRetenedorLeido=-1,indiceRetenedorALeer;
	private ArrayList<NombreNif> lista = null; 
	private NombreNif retenedor;

	boolean estamosRetenedor = false;
	String nif;
	XMLStreamReader xmlReader = null;
	boolean importarXML = false, buscarRetenedor = false;
	
	/**
	 * Constructor de la clase.
	 */
	public StaxLeerRetenedor() {
		super();
		this.nameToTypeMapping.put("Nif", Element.Nif);
		this.nameToTypeMapping.put("ApellidosNombre", Element.ApellidosNombre);
		this.nameToTypeMapping.put("Retenedor", Element.Retenedor);
		this.nameToTypeMapping.put("IdDoc", Element.IdDoc);
		this.nameToTypeMapping.put("AEATRetencionesEntrada2017",Element.AEATRetencionesEntrada2017);
		this.nameToTypeMapping.put("AEATRetencionesSalida2017",Element.AEATRetencionesSalida2017);
		this.nameToTypeMapping.put("CodModelo",Element.CodModelo);
		this.nameToTypeMapping.put("Ejercicio",Element.Ejercicio);
		this.nameToTypeMapping.put("Retenido",Element.Retenido);

	}

	/**
	 * Prepara todo lo necesario para la siguiente lectura de XML.
	 */
	public void preparamosLectura() {
		// Only the counter is reset; the list, flags and reader are kept.
		this.indiceRetenedorLeido = -1;
	}
	
	/**
	 * Crea un objeto reader asociado a un fichero XML.
	 * @param input
	 * @param modelo
	 * @param importarXML
	 * @param buscarRetenedor Especifica si hay que buscar un retenedor concreto.
	 * @throws XMLStreamException
	 */
	public void crearXMLReader(FileInputStream input,PerceptorBean modelo, boolean importarXML, boolean buscarRetenedor) throws XMLStreamException {
		if (this.factory == null) {
			this.factory = XMLInputFactory.newInstance();
			// External entities are disabled so entity references in the input do not load outside
			// resources.
			this.factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		}
		// The reader is built only once. Later calls keep reading the same stream from where the
		// last readXml stopped, and the new input is ignored until cerrarReader clears it.
		if (xmlReader == null) {
			this.xmlReader = this.factory.createXMLStreamReader(input);
		}
		
		this.modelo = modelo;
		this.importarXML = importarXML;
		this.buscarRetenedor = buscarRetenedor;
	}



	/**
	 * Cierra el reader y todos los objetos utilizados.
	 */
	public void cerrarReader() {
		try {
			if (this.lista != null) {
				this.lista=null;
			}
			if (this.xmlReader != null) {
				this.xmlReader.close();
				this.xmlReader = null;
			}
			this.modelo = null;
			this.factory = null;
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lee el XML hasta el final o hasta terminar el retenedor que se quiere leer.
	 * @param indiceRetenedorALeer
	 * @throws XMLStreamException
	 */
	public void readXml(int indiceRetenedorALeer) throws XMLStreamException {
		this.indiceRetenedorALeer = indiceRetenedorALeer;
		while (this.xmlReader.hasNext()) {
			int eventType = this.xmlReader.next();

			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				startElement(this.xmlReader.getLocalName());
				break;
			case XMLStreamConstants.END_ELEMENT:
				if (this.ended(this.xmlReader.getLocalName(),indiceRetenedorALeer)){
					return;
				}
				break;
			case XMLStreamConstants.CHARACTERS:
				processText(this.xmlReader.getText());
				break;

			}
		}
	}

	/**
	 * Trata el inicio de un elemento del documento.
	 * Nos quedamos con el nombre y el nif del retenedor.
	 * @param localName
	 * @throws XMLStreamException
	 */
	private void startElement(String localName) throws XMLStreamException {
		this.currentElement = this.nameToTypeMapping.get(localName);
		// The buffer restarts at every start tag, so only leaf elements keep their full text.
		this.currentText = new StringBuilder(256);

		// These header elements leave the flags and counters untouched.
		if (this.currentElement == Element.IdDoc || this.currentElement == Element.CodModelo ||
				this.currentElement == Element.Ejercicio ) {
			return;
		}

		// Sin modelo: solo se rellena la lista de retenedores.
		if (this.modelo == null) {
			// Each root element starts a new list, so the list holds only the retenedores of the
			// last root opened.
			if (this.currentElement == Element.AEATRetencionesEntrada2017) {
				// Rellenamos la lista de retenedores.
				this.lista = new ArrayList<NombreNif>(); 
				this.estamosRetenedor=false;
			}
			if (this.currentElement == Element.AEATRetencionesSalida2017) {
				// Rellenamos la lista de retenedores.
				this.lista = new ArrayList<NombreNif>(); 
				this.estamosRetenedor=false;
			}
			if (this.currentElement == Element.Retenedor) {
				// Solo se cuenta el indice si se busca un retenedor concreto.
				if (this.buscarRetenedor) {
				// Without buscarRetenedor the counter is never advanced in list mode, so it stays
				// at -1.
				this.indiceRetenedorLeido++;
				}
				this.estamosRetenedor=true;
				this.retenedor = new NombreNif();
			}else if (this.currentElement == Element.Retenido) {
				// Turning the flag off here keeps the Nif and ApellidosNombre inside a Retenido
				// from overwriting the retenedor's.
				this.estamosRetenedor=false;
			}
		} else {
		// Rellenamos el modelo.
			if (this.currentElement == Element.Retenedor) {
				// Every Retenedor start clears the model, not only the wanted one. Reading stops
				// at the end of the wanted Retenedor, so its data are what remain.
				this.modelo.borraDatos();
				this.indiceRetenedorLeido++;
				this.estamosRetenedor=true;
			}else if (this.currentElement == Element.Retenido) {
				this.estamosRetenedor=false;
			}
		}
	}

	/**
	 * Finaliza la lectura del elemento XML.
	 * @param name
	 * @param indiceLeer Especifica el indice que se debe leer.
	 * @return true si ha terminado el retenedor que se quiere leer.
	 */
	private boolean ended(String name,int indiceLeer) {
		// Names missing from the map give null and are ignored, and their text is not cleared.
		this.currentElement = this.nameToTypeMapping.get(name);
		if (this.currentElement != null) {
			if (this.currentElement == Element.AEATRetencionesEntrada2017 || this.currentElement == Element.IdDoc || 
					this.currentElement == Element.CodModelo || this.currentElement == Element.Ejercicio ) {
				return false;
			}
			if (this.modelo == null){
				// Solo leemos el nif y los apellidos y el nombre del Retenedor.
				if (this.currentElement.toString().equalsIgnoreCase("Retenedor") || 
					this.currentElement.toString().equalsIgnoreCase("Nif") || 
					this.currentElement.toString().equalsIgnoreCase("ApellidosNombre")) {
					
					switch (this.currentElement) {
					case Nif:
						if (this.estamosRetenedor) {
							// Nif del retenedor.
							this.retenedor.setNif(this.currentText.toString());
							}
						break;
					case ApellidosNombre:
						if (this.estamosRetenedor) {
							// Nombre del retenedor.
							this.retenedor.setNombre(this.currentText.toString());
						}
						break;
					case Retenedor:
						// When searching, only the retenedor at the wanted zero-based position is
						// added; otherwise every retenedor is added.
						if (this.buscarRetenedor && this.indiceRetenedorALeer==this.indiceRetenedorLeido ) {
							this.lista.add(this.retenedor);
						}else if (!this.buscarRetenedor) {
							this.lista.add(this.retenedor);
						}
						this.retenedor=null;
						this.estamosRetenedor=false;
						break;
					default:
						break;
					}}
			}else {
				// Se rellena el modelo con el retenedor que se quiere leer.
				if (this.indiceRetenedorALeer!=this.indiceRetenedorLeido){
					return false;
				}
				switch (this.currentElement) {
				case Nif:
					if (this.estamosRetenedor) {
						// With importarXML the file's text is ignored and the value the model
						// already holds is stored back.
						if(!this.importarXML)
							this.modelo.setValor("NIFRET", this.currentText.toString());
						else
							this.modelo.setValor("NIFRET", (String) this.modelo.getValor("NIFRET"));
					}
					break;
				case ApellidosNombre:
					if (this.estamosRetenedor) {
						if (!this.importarXML) {
							this.modelo.setValor("APERET", this.currentText.toString());
						}else
							this.modelo.setValor("APERET", (String) this.modelo.getValor("APERET"));
					}
					break;
				// Returning true stops readXml right after the wanted Retenedor's end tag.
				case Retenedor:
					this.estamosRetenedor=false;
					// Salimos una vez que leemos el retenedor que queremos.
					return true;
				default:
					break;
				}
			} 
			// Cleared so that whitespace after a closing tag is not appended anywhere.
			this.currentElement = null;
			this.currentText = null;
		}
		return false;
	}
		
	
	/**
	 * Devuelve la lista de retenedores leida.
	 * @return
	 */
	public ArrayList<NombreNif> getRetenedor() {
		// The live list is returned. It is null until a root element is read in list mode, and
		// again after cerrarReader.
		return this.lista;
	}

	/**
	 * Devuelve una lista de textos "nombre-nif" para mostrar los retenedores.
	 * @return
	 */
	public ArrayList<String> getLista() {
		if (this.lista==null) {
			return null;
		}
		ArrayList<String> hm = new ArrayList<String>();
		int numl=this.lista.size();
		for (int i = 0; i < numl; i++) {
			NombreNif nn = this.lista.get(i);
			// For nombre "ABC" and nif "123" the entry is "ABC-123"; a null field appears as
			// "null".
			hm.add(nn.getNombre()+"-"+nn.getNif());
		}
		return hm;
	}
	/**
	 * Almacena el texto de un elemento.
	 * @param text
	 */
	private void processText(String text) {
		if (this.currentElement == null || this.currentText == null)
			return;
		this.currentText.append(text);
	}


	/**
	 * Elemento que lee.
	 */
	private enum Element {
		Nif,
		ApellidosNombre,
		Retenedor,
		AEATRetencionesEntrada2017,
		AEATRetencionesSalida2017,
		IdDoc,
		CodModelo,
		Ejercicio,
		Retenido
	}

}
