/*
 * Streams an XML file of retention records with StAX and either collects retainer name/NIF pairs
 * into a list (soloLeer mode) or writes the name and NIF of one retainer, chosen by position, into
 * a PerceptorBean. crearXMLReader must run first, because it sets up the factory, the reader, the
 * bean and the mode flags. readXml then pulls events and sends start tags to startElement, text to
 * processText and end tags to ended. These three share currentElement, currentText,
 * estamosRetenedor and the index counters. cerrarReader drops the reader, list and bean.
 */
package es.selbezo.pret.c200.c210.util;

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
	private XMLInputFactory factory = null;
	/**
	 * Unmapped tag names give null here, so their text is never buffered and their end tags are
	 * ignored.
	 */
	private final HashMap<String, Element> nameToTypeMapping = new HashMap<>();
	private StringBuilder currentText;
	private Element currentElement;
	private PerceptorBean modelo = null;
	/**
	 * Zero-based position of the last Retenedor opened; it starts at -1 so the first Retenedor
	 * becomes 0, and preparamosLectura resets it to -1.
	 */
	int indiceRetenedorLeido = -1;
	int indiceRetenedorALeer;
	private ArrayList<NombreNif> lista = null;
	private NombreNif retenedor;
	/**
	 * True between a Retenedor start and its end or a Retenido start, so a Nif or ApellidosNombre
	 * under Retenido is not taken as the retainer's.
	 */
	boolean estamosRetenedor = false;
	String nif;
	XMLStreamReader xmlReader = null;
	boolean importarXML = false;
	boolean buscarRetenedor = false;
	boolean soloLeer = false;

	private enum Element {
		NIF, APELLIDOSNOMBRE, RETENEDOR, AEATRETENCIONESENTRADA2021, AEATRETENCIONESSALIDA2021, IDDOC, CODMODELO,
		EJERCICIO, RETENIDO
	}

	public LeeRetenedor() {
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

	public void preparamosLectura() {
		this.indiceRetenedorLeido = -1;
	}

	public void crearXMLReader(FileInputStream fichero, PerceptorBean modelo, boolean importarXML,
			boolean buscarRetenedor, boolean soloLeer) throws XMLStreamException {
		// The factory is built once and reused, with external entities and DTD support turned off.
		if (factory == null) {
			factory = XMLInputFactory.newInstance();
			factory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			factory.setProperty("javax.xml.stream.supportDTD", false);
		}
		// A reader is only created when none exists, so a later call with another stream keeps
		// reading the old one until cerrarReader clears it; the bean and flags are still replaced.
		if (xmlReader == null) {
			xmlReader = factory.createXMLStreamReader(fichero);
		}

		this.modelo = modelo;
		this.importarXML = importarXML;
		this.buscarRetenedor = buscarRetenedor;
		this.soloLeer = soloLeer;
	}

	public void cerrarReader() {
		try {
			if (lista != null)
				lista = null;
			if (xmlReader != null) {
				xmlReader.close();
				xmlReader = null;
			}
			this.modelo = null;
			factory = null;
		} catch (XMLStreamException e) {
			getLog().severe(e.getMessage());
		}
	}

	@Override
	public void readXml(int indiceRetenedorALeer) throws XMLStreamException {
		this.indiceRetenedorALeer = indiceRetenedorALeer;
		int eventType;
		// In bean mode this returns as soon as the target Retenedor closes, leaving the stream
		// positioned for a later call; otherwise it runs to the end of the document.
		while (xmlReader.hasNext()) {
			eventType = xmlReader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				startElement(xmlReader.getLocalName());
				break;
			case XMLStreamConstants.CHARACTERS:
				processText(xmlReader.getText());
				break;
			case XMLStreamConstants.END_ELEMENT:
				if (ended(xmlReader.getLocalName())) {
					return;
				}
			}
		}
	}

	private void startElement(String name) throws XMLStreamException {
		currentElement = nameToTypeMapping.get(name);
		// A fresh buffer per start tag lets text split over several CHARACTERS events gather for
		// one element.
		currentText = new StringBuilder(256);
		if (currentElement != Element.IDDOC && currentElement != Element.CODMODELO
				&& currentElement != Element.EJERCICIO) {
			if (soloLeer) {
				// Each entrada or salida root starts a new list, so getLista reflects only the
				// last such section read.
				if (currentElement == Element.AEATRETENCIONESENTRADA2021) {
					//nos inicializamos la lista de retenedores
					lista = new ArrayList<>();
					estamosRetenedor = false;
				} else if (currentElement == Element.AEATRETENCIONESSALIDA2021) {
					lista = new ArrayList<>();
					estamosRetenedor = false;
				} else if (currentElement == Element.RETENEDOR) {
					// The position is only counted when searching; listing all retainers ignores
					// it.
					if (buscarRetenedor)
						this.indiceRetenedorLeido++;
					estamosRetenedor = true;
					//creamos un nuevo retenedor
					retenedor = new NombreNif();
				} else if (currentElement == Element.RETENIDO) {
					estamosRetenedor = false;
				}
			} else {
				if (currentElement == Element.RETENEDOR) {
					// The bean is cleared at every Retenedor start, before that retainer's values
					// may be written.
					modelo.borraDatos();
					//sumamos 1 para número de retenedor
					this.indiceRetenedorLeido++;
					estamosRetenedor = true;
				} else if (currentElement == Element.RETENIDO) {
					estamosRetenedor = false;
				}
			}
		}
	}

	private boolean ended(String name) {
		currentElement = nameToTypeMapping.get(name);
		if (currentElement != null) {
			// These header and container tags end without any action.
			if (currentElement == Element.AEATRETENCIONESENTRADA2021
					|| currentElement == Element.IDDOC
					|| currentElement == Element.CODMODELO
					|| currentElement == Element.EJERCICIO) {
				return false;
			}
			if (soloLeer) {
				// Enum names compared ignoring case with tag names let only NIF, APELLIDOSNOMBRE
				// and RETENEDOR reach the switch; other tags return without clearing state.
				if ("Retenedor".equalsIgnoreCase(currentElement.toString())
						|| "Nif".equalsIgnoreCase(currentElement.toString())
						|| "ApellidosNombre".equalsIgnoreCase(currentElement.toString())) {
					switch (currentElement) {
					case NIF:
						if (estamosRetenedor)
							this.retenedor.setNif(currentText.toString());
						break;
					case APELLIDOSNOMBRE:
						if (estamosRetenedor)
							this.retenedor.setNombre(currentText.toString());
						break;
					case RETENEDOR:
						// Example: with buscarRetenedor and target 1, only the second Retenedor
						// (index 1) is added; the rest are discarded.
						if (buscarRetenedor && indiceRetenedorALeer == indiceRetenedorLeido) {
							this.lista.add(this.retenedor);
						} else if (!buscarRetenedor) {
							this.lista.add(this.retenedor);
						}
						retenedor = null;
						estamosRetenedor = false;
						break;
					default:
						break;
					}
				} else {
					return false;
				}
			} else {
				// Values are written only while the open retainer's position equals the target; a
				// target of 2 means the third Retenedor.
				if (indiceRetenedorALeer == indiceRetenedorLeido) {
					switch (currentElement) {
					case NIF:
						if (estamosRetenedor) {
							// With importarXML the parsed text is not used and the bean's current
							// value is written back instead.
							if (importarXML) {
								this.modelo.setValor("nifret", (String) this.modelo.getValor("nifret"));
							} else {
								this.modelo.setValor("nifret", currentText.toString());
							}
						}
						break;
					case APELLIDOSNOMBRE:
						if (estamosRetenedor) {
							if (importarXML) {
								this.modelo.setValor("aperet", (String) this.modelo.getValor("aperet"));
							} else {
								this.modelo.setValor("aperet", currentText.toString());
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
				} else {
					return false;
				}
			}
			// Clearing both makes processText drop the whitespace that follows, until the next
			// start tag.
			currentElement = null;
			currentText = null;
		}
		return false;
	}

	private void processText(String eventText) {
		if (this.currentElement != null && this.currentText != null) {
			this.currentText.append(eventText);
		}
	}

	@Override
	public List<String> getLista() {
		// Returns null if no soloLeer section has started; each entry has the form "name-nif".
		if (lista == null) {
			return null;
		} else {
			ArrayList<String> resultado = new ArrayList<>();
			NombreNif nombreNif;
			int numero = this.lista.size();
			for (int i = 0; i < numero; i++) {
				nombreNif = this.lista.get(i);
				resultado.add(nombreNif.getNombre() + "-" + nombreNif.getNif());
			}
			return resultado;
		}

	}

	private Logger getLog() {
		return Logger.getLogger(PerceptorBeanImpl.class.getName());
	}
}
