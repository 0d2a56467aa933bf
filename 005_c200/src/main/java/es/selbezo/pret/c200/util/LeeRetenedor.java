/*
 * Streams an XML retentions document with StAX and either collects the name and NIF of withholding
 * agents into a list (soloLeer) or copies the fields of one selected agent into a PerceptorBean.
 * crearXMLReader must run first to build the reader and set the mode flags. readXml then pulls
 * events, sending start tags to startElement, text to processText and end tags to ended, which
 * share currentElement and currentText as a per-tag buffer. A count of Retenedor elements met,
 * reset by preparamosLectura, picks which agent is filled or listed. getLista formats the
 * collected pairs, and cerrarReader drops the reader, list, model and factory.
 */
package es.selbezo.pret.c200.util;

import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.api.staxi.ILeeRetenedor;
import es.selbezo.pret.c200.imp.bean.PerceptorBeanImpl;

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

	private XMLInputFactory factory = null;

	/**
	 * Tag names missing from this map give a null Element, which ended ignores and which stops
	 * processText from buffering.
	 */
	private final HashMap<String, Element> nameToTypeMapping = new HashMap<>();

	private StringBuilder currentText;

	private Element currentElement;

	private PerceptorBean modelo = null;

	/**
	 * Zero-based count of Retenedor start tags met so far; -1 means none yet, so the first agent
	 * gets index 0.
	 */
	int indiceRetenedorLeido = -1;

	/**
	 * Target agent index for the current readXml call, compared with indiceRetenedorLeido.
	 */
	int indiceRetenedorALeer;

	private ArrayList<NombreNif> lista = null;

	private NombreNif retenedor;

	/**
	 * True from a Retenedor start tag until its end or a Retenido start, so Nif and
	 * ApellidosNombre read inside Retenido are not taken as the agent's.
	 */
	boolean estamosRetenedor = false;

	String nif;

	XMLStreamReader xmlReader = null;

	boolean importarXML = false;

	boolean buscarRetenedor = false;

	boolean soloLeer = false;

	public LeeRetenedor() {
		super();
		nameToTypeMapping.put("Nif", Element.NIF);
		nameToTypeMapping.put("ApellidosNombre", Element.APELLIDOSNOMBRE);
		nameToTypeMapping.put("Retenedor", Element.RETENEDOR);
		nameToTypeMapping.put("IdDoc", Element.IDDOC);
		nameToTypeMapping.put("AEATRetencionesEntrada2020", Element.AEATRETENCIONESENTRADA2020);
		nameToTypeMapping.put("AEATRetencionesSalida2020", Element.AEATRETENCIONESSALIDA2020);
		nameToTypeMapping.put("CodModelo", Element.CODMODELO);
		nameToTypeMapping.put("Ejercicio", Element.EJERCICIO);
		nameToTypeMapping.put("Retenido", Element.RETENIDO);
	}

	@Override
	public void preparamosLectura() {
		// Restarts the count, so the next read numbers agents from 0 again.
		indiceRetenedorLeido = -1;
	}

	@Override
	public void crearXMLReader(FileInputStream input, PerceptorBean modelo,
			boolean importarXML, boolean buscarRetenedor, boolean soloLeer)
			throws XMLStreamException {
		// The factory is built once and kept until cerrarReader, with DTDs and external entities
		// turned off.
		if (factory == null) {
			factory = XMLInputFactory.newInstance();	
			factory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			factory.setProperty("javax.xml.stream.supportDTD", false);
		}
		// While a reader is open the input argument is not used; the model and the mode flags are
		// always replaced.
		if (xmlReader == null) {
			xmlReader = factory.createXMLStreamReader(input);
		}
		this.modelo = modelo;
		this.importarXML = importarXML;
		this.buscarRetenedor = buscarRetenedor;
		this.soloLeer = soloLeer;
	}

	@Override
	public void cerrarReader() {
		// If close throws, the error is only logged and model and factory keep their values.
		try {
			if (lista != null) {
				lista = null;
			}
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

	@Override
	public void readXml(int indiceRetenedorALeer) throws XMLStreamException {
		// Reading resumes wherever the reader stopped, so successive calls with rising indexes
		// walk forward through the same document.
		this.indiceRetenedorALeer = indiceRetenedorALeer;
		while (xmlReader.hasNext()) {
			int eventType = xmlReader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				startElement(xmlReader.getLocalName());
				break;
			case XMLStreamConstants.CHARACTERS:
				processText(xmlReader.getText());
				break;
			case XMLStreamConstants.END_ELEMENT:
				// In fill mode this leaves the reader just past the end tag of the selected agent.
				if (ended(xmlReader.getLocalName())) {
					return;
				}
				break;
			}
		}
	}

	private void startElement(String localName) throws XMLStreamException {
		// Each start tag gets a fresh buffer, so text belongs only to the innermost tag; unmapped
		// tags set currentElement to null.
		currentElement = nameToTypeMapping.get(localName);
		currentText = new StringBuilder(256);
		// IdDoc header tags only get a buffer; no counter or flag changes.
		if (currentElement == Element.IDDOC
				|| currentElement == Element.CODMODELO
				|| currentElement == Element.EJERCICIO) {
			return;
		}
		// Either root tag starts a new empty list, so lista holds only agents from the last root
		// read.
		if (soloLeer) {
			if (currentElement == Element.AEATRETENCIONESENTRADA2020) {
				lista = new ArrayList<>();
				estamosRetenedor = false;
			}
			if (currentElement == Element.AEATRETENCIONESSALIDA2020) {
				lista = new ArrayList<>();
				estamosRetenedor = false;
			}
			if (currentElement == Element.RETENEDOR) {
				// Without buscarRetenedor the count does not move in list mode.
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
			// In fill mode every Retenedor, target or not, clears the model with borraDatos and
			// advances the count.
			if (currentElement == Element.RETENEDOR) {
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

	/**
	 * Returns true only in fill mode at the end of the target Retenedor; every other end tag
	 * returns false.
	 */
	private boolean ended(String localName) {
		currentElement = nameToTypeMapping.get((localName));
		if (currentElement == null) {
			return false;
		}
		// The Salida root end is not listed here; it falls through and is dropped by the checks
		// below.
		if (currentElement == Element.AEATRETENCIONESENTRADA2020
				|| currentElement == Element.IDDOC
				|| currentElement == Element.CODMODELO
				|| currentElement == Element.EJERCICIO) {
			return false;
		}

		if (soloLeer) {
			// Enum constant names are compared case-insensitively with tag names, so only NIF,
			// APELLIDOSNOMBRE and RETENEDOR pass.
			if (!"Retenedor"
					.equalsIgnoreCase(currentElement.toString())
					&& !"Nif".equalsIgnoreCase(currentElement.toString())
					&& !"ApellidosNombre"
							.equalsIgnoreCase(currentElement.toString())) {
				return false;
			}
			// No importamos ni pintamos ningun campo, en principio
			// Vamos a la lista el apellindosnombre y el nif
			switch (currentElement) {
			case NIF:
				if (estamosRetenedor) {
					retenedor.setNif(currentText.toString());
				}
				break;
			case APELLIDOSNOMBRE:
				if (estamosRetenedor) {
					retenedor.setNombre(currentText.toString());
				}
				break;
			case RETENEDOR:
				// Example: with buscarRetenedor and indiceRetenedorALeer 2, only the third agent
				// (count 2) is added; otherwise every agent is added.
				if (buscarRetenedor) {
					if (indiceRetenedorALeer == indiceRetenedorLeido) {
						lista.add(retenedor);
					}
				} else {
					lista.add(retenedor);
				}
				retenedor = null;
				estamosRetenedor = false;
				break;
			default:
				// Ninguno
			}
		} else {
			// Tags outside the target agent return here, before the buffer is cleared.
			if (indiceRetenedorALeer != indiceRetenedorLeido) {
				return false;
			}
			switch (currentElement) {
			case NIF:
				if (estamosRetenedor) {
					// With importarXML the parsed text is not used and the model's current nifret
					// value is written back.
					if (!importarXML) {
						modelo.setValor("nifret",
								currentText.toString());
					} else {
						modelo.setValor("nifret",
								(String) modelo
										.getValor("nifret"));
					}
				}
				break;
			case APELLIDOSNOMBRE:
				if (estamosRetenedor) {
					if (!importarXML) {
						modelo.setValor("aperet",
								currentText.toString());
					} else {
						modelo.setValor("aperet",
								(String) modelo
										.getValor("aperet"));
					}
				}
				break;
			case RETENEDOR:
				// Returning true ends the readXml loop; currentElement and currentText are left as
				// they are.
				estamosRetenedor = false;
				return true;
			default:
				// Ninguno
			}// switch
		}
		// Clearing the buffer keeps whitespace after this end tag from being appended before the
		// next start tag.
		currentElement = null;
		currentText = null;
		return false;
	}

	private void processText(String text) {
		// A text may arrive as several CHARACTERS events, so chunks are appended; text outside a
		// mapped tag is dropped.
		if (currentElement != null && currentText != null) {
			currentText.append(text);
		}
	}

	@Override
	public List<String> getLista() {
		// Null until a root start tag is read in list mode, and again after cerrarReader.
		if (lista == null) {
			return null;
		}
		ArrayList<String> resultado = new ArrayList<>();
		int total = lista.size();
		for (int i = 0; i < total; i++) {
			NombreNif nombreNif = lista.get(i);
			// Each entry is name, "-", NIF; a name X with NIF Y gives "X-Y", and a null part
			// prints as "null".
			resultado.add(new StringBuilder(String.valueOf(nombreNif.getNombre())).append("-")
					.append(nombreNif.getNif()).toString());
		}
		return resultado;
	}

	private Logger getLog() {
		// Logs under PerceptorBeanImpl's logger name.
		return Logger.getLogger(PerceptorBeanImpl.class.getName());
	}

	private enum Element {
		NIF, APELLIDOSNOMBRE, RETENEDOR, AEATRETENCIONESENTRADA2020, AEATRETENCIONESSALIDA2020, IDDOC, CODMODELO, EJERCICIO, RETENIDO;
	}
}
