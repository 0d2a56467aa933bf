/*
 * Reads withholding-declaration XML with a StAX pull parser and extracts the withholder's NIF and
 * name from each Retenedor element. crearXMLReader must run first to open the reader and set the
 * mode flags, and preparamosLectura resets the withholder counter. readXml then pulls events into
 * startElement, processText and ended, which share the current element, the text buffer and the
 * counters. In soloLeer mode, withholders are gathered into a list that getLista formats.
 * Otherwise, the values of the withholder at the requested index are written into the
 * PerceptorBean, and reading stops at that withholder's closing tag. cerrarReader releases the
 * reader, model, list and factory.
 */
package es.selbezo.pret.c200.c211.util;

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
	 * Tag names this reader recognises; any other local name maps to null and its text is ignored.
	 */
	private enum Element {
		NIF, APELLIDOSNOMBRE, RETENEDOR, AEATRETENCIONESENTRADA2021,
		AEATRETENCIONESSALIDA2021, IDDOC, CODMODELO, EJERCICIO,
		RETENIDO
	}
	private XMLInputFactory factory = null;
	private final HashMap<String, Element> nameToTypeMapping;
	private StringBuilder currentText;
	private Element currentElement;
	private PerceptorBean modelo=null;
	/**
	 * Zero-based position of the last Retenedor opened; -1 means none has been seen yet.
	 */
	int indiceRetenedorLeido=-1;
	int indiceRetenedorALeer;
	private ArrayList<NombreNif> lista=null;
	private NombreNif retenedor;
	boolean estamosRetenedor=false;
	String nif;
	XMLStreamReader xmlReader;
	boolean importarXML, buscarRetenedor, soloLeer;
	
	public LeeRetenedor() {
		xmlReader=null;
		factory=null;
		importarXML=false;
		buscarRetenedor=false;
		soloLeer=false;
		
		nameToTypeMapping = new HashMap<>();
		nameToTypeMapping.put("Nif", Element.NIF);
		nameToTypeMapping.put("ApellidosNombre", Element.APELLIDOSNOMBRE);
		nameToTypeMapping.put("Retenedor", Element.RETENEDOR);
		nameToTypeMapping.put("IdDoc", Element.IDDOC);
		nameToTypeMapping.put("AEATRetencionesEntrada2021", Element.AEATRETENCIONESENTRADA2021);
		nameToTypeMapping.put("AEATRetencionesSalida2021", Element.AEATRETENCIONESSALIDA2021);
		nameToTypeMapping.put("CodModelo", Element.CODMODELO);
		nameToTypeMapping.put("Ejercicio", Element.EJERCICIO);
		nameToTypeMapping.put("Retenido", Element.RETENIDO);
	}
	@Override
	public void preparamosLectura() {
		// Resetting to -1 makes the next Retenedor opened count as index 0.
		indiceRetenedorLeido=-1;
	}
	@Override
	public void crearXMLReader(FileInputStream name, PerceptorBean modelo,
			boolean importarXML, boolean buscarRetenedor, boolean soloLeer) 
				throws XMLStreamException {
		// The factory is built once and reused, with external entities and DTD processing turned
		// off.
		if (factory==null) {
			factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		}
		// An existing reader is kept, so a new stream only takes effect after cerrarReader has set
		// xmlReader to null.
		if (xmlReader==null)
			xmlReader = factory.createXMLStreamReader(name);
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
			this.getLog().severe(e.getMessage());
		}
	}
	@Override
	public void readXml(int indiceRetenedorALeer) throws XMLStreamException {
		this.indiceRetenedorALeer=indiceRetenedorALeer;
		// Reading resumes from the reader's current position, so repeated calls continue through
		// the document.
		while (xmlReader.hasNext()) {
			// Recoger el evento siguiente
			int eventType = xmlReader.next();

			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				startElement(xmlReader.getLocalName());
				break;
			case XMLStreamConstants.END_ELEMENT:
				// ended returns true only in model mode, at the closing tag of the requested
				// Retenedor, which leaves the reader just past it.
				if (ended(xmlReader.getLocalName())) {
					return;
				}
				break;
			case XMLStreamConstants.CHARACTERS:
				processText(xmlReader.getText());
				break;
			default:
				break;
			}
		}
	}

	private void startElement(String localName) throws XMLStreamException {
		currentElement = nameToTypeMapping.get(localName);
		// Each opening tag starts a fresh buffer, so text from an earlier element is never carried
		// over.
		currentText = new StringBuilder(256);
		if (currentElement==Element.IDDOC || currentElement==Element.CODMODELO
				|| currentElement==Element.EJERCICIO) {
			return;
		}
		if (this.soloLeer) {
			// Either root element starts a new list, so each document read in this mode is
			// collected separately.
			if (currentElement==Element.AEATRETENCIONESENTRADA2021) {
				lista=new ArrayList<NombreNif>();
				estamosRetenedor=false;
			}
			if (currentElement==Element.AEATRETENCIONESSALIDA2021) {
				lista=new ArrayList<NombreNif>();
				estamosRetenedor=false;
			}
			if (currentElement==Element.RETENEDOR) {
				// Without buscarRetenedor the counter stays unchanged, because every withholder is
				// kept.
				if (this.buscarRetenedor)
					indiceRetenedorLeido++;
				estamosRetenedor=true;
				retenedor=new NombreNif();
				return;
			}
			if (currentElement==Element.RETENIDO) {
				estamosRetenedor=false;
				return;
			}
		} else {
			if (currentElement==Element.RETENEDOR) {
				// The model is cleared for each withholder, so values from an earlier one do not
				// remain.
				modelo.borraDatos();
				indiceRetenedorLeido++;
				estamosRetenedor=true;
				return;
			}
			if (currentElement==Element.RETENIDO) {
				estamosRetenedor=false;
				return;
			}
		} 
	}
	private boolean ended(String localName) {
		currentElement = nameToTypeMapping.get(localName);
		if (this.currentElement != null) {
			if( (currentElement==Element.AEATRETENCIONESENTRADA2021)
					||(currentElement==Element.IDDOC)
					||(currentElement==Element.CODMODELO)
					||(currentElement==Element.EJERCICIO)) {
				return false;
			}
			if (soloLeer) {
				// Enum names are upper case, and the case-insensitive match lets only NIF,
				// APELLIDOSNOMBRE and RETENEDOR through.
				if (!("Retenedor".equalsIgnoreCase(currentElement.toString())
					||"Nif".equalsIgnoreCase(currentElement.toString())
					||"ApellidosNombre".equalsIgnoreCase(currentElement.toString())))
						return false;
				switch (currentElement) {
				case NIF:
					if (estamosRetenedor)
						retenedor.setNif(currentText.toString());
					break;
				case APELLIDOSNOMBRE:
					if (estamosRetenedor)
						retenedor.setNombre(currentText.toString());
					break;
				case RETENEDOR:
					// With buscarRetenedor and indiceRetenedorALeer set to 1, the first withholder
					// gets index 0 and is dropped, and the second gets index 1 and is added.
					if (buscarRetenedor && this.indiceRetenedorALeer==indiceRetenedorLeido) {
						lista.add(retenedor);
					} else if (!buscarRetenedor){
						lista.add(retenedor);
					}
					retenedor=null;
					estamosRetenedor=false;
					break;
				default:
					break;
				}
				
			} else {
				// Closing tags of other withholders are skipped here and do not clear the buffer
				// or the current element.
				if (indiceRetenedorALeer!=indiceRetenedorLeido)
					return false;
				switch (currentElement) {
				case NIF:
					if (estamosRetenedor) {
						// With importarXML, the value already held by the model is written back
						// instead of the parsed text.
						if (!importarXML)
							modelo.setValor("nifret", currentText.toString());
						else
							modelo.setValor("nifret", (String)modelo.getValor("nifret"));
					}
					break;
				case APELLIDOSNOMBRE:
					if (estamosRetenedor) {
						if (!importarXML)
							modelo.setValor("aperet", currentText.toString());
						else
							modelo.setValor("aperet", (String)modelo.getValor("aperet"));
					}
					break;
				case RETENEDOR:
					//Hemos leido el retenedor, salimos del while
					estamosRetenedor=false;
					return true;
				default:
	
					break;
				}
			}
			// Clearing both fields stops processText from collecting whitespace that comes between
			// elements.
			currentElement = null;
			currentText = null;
		}
		return false;
	}

	private void processText(String text) {
		if (currentElement != null && currentText != null) {
			currentText.append(text);
		}
	}
	@Override
	public List<String> getLista() {
		// Null means that no root element has been opened in soloLeer mode, or that cerrarReader
		// has run since.
		if (lista==null)
			return null;
		
		List<String> hm=new ArrayList<String>();
		int numl=lista.size();
		NombreNif nn;
		for (int i=0; i<numl; i++) {
			nn=lista.get(i);
			// Each entry is name, then a hyphen, then NIF; String.valueOf turns a missing name
			// into "null".
			hm.add(new StringBuilder(String.valueOf(nn.getNombre())).append("-").append(nn.getNif())
				.toString());
		}
		return hm;
	}
	private Logger getLog() {
		return Logger.getLogger(PerceptorBeanImpl.class.getName());
	}

}
