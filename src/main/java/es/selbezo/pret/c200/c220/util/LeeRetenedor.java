/*
 * Reads a retention XML file as a StAX stream, one Retenedor block at a time, in one of two modes
 * chosen by the soloLeer flag. When soloLeer is set, it collects the name and NIF of every
 * Retenedor, or only of the one at the requested index, into a list that getLista returns as text.
 * Otherwise it clears the model at each Retenedor, copies the target Retenedor's NIF and name into
 * it, and stops at that block's end tag. crearXMLReader must run first; preparamosLectura resets
 * the counter, and readXml can then be called repeatedly before cerrarReader. startElement, ended
 * and processText share the current element, the text buffer, the Retenedor counter and the
 * inside-Retenedor flag.
 */
package es.selbezo.pret.c200.c220.util;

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
	 * Maps XML local names to Element values; an unmapped name yields null, which processText and
	 * ended treat as an element to ignore.
	 */
	private final HashMap<String, Element> nameToTypeMapping = new HashMap<>();

	private StringBuilder currentText;

	private Element currentElement;

	private PerceptorBean modelo = null;

	/**
	 * Counts Retenedor start tags; starting at -1 makes the first Retenedor index 0.
	 */
	int indiceRetenedorLeido = -1;
	
	int indiceRetenedorALeer;
	
	private ArrayList<NombreNif> lista = null;

	private NombreNif retenedor;

	/**
	 * True from a Retenedor start tag until a Retenido starts or the Retenedor ends, so a Nif
	 * inside a Retenido is not taken as the Retenedor's.
	 */
	boolean estamosRetenedor = false;

	String nif;

	XMLStreamReader xmlReader = null;

	boolean importarXML = false;

	boolean buscarRetenedor = false;

	boolean soloLeer = false;

	/**
	 * Enumeración para identificar los nodos
	 */
	private enum Element {
		NIF, APELLIDOSNOMBRE, RETENEDOR, AEATRETENCIONESENTRADA2022, AEATRETENCIONESSALIDA2022, IDDOC, CODMODELO,
		EJERCICIO, RETENIDO
	}

	public LeeRetenedor() {

		this.nameToTypeMapping.put("Nif", Element.NIF);
		this.nameToTypeMapping.put("ApellidosNombre", Element.APELLIDOSNOMBRE);
		this.nameToTypeMapping.put("Retenedor", Element.RETENEDOR);
		this.nameToTypeMapping.put("AEATRetencionesEntrada2022", Element.AEATRETENCIONESENTRADA2022);
		this.nameToTypeMapping.put("AEATRetencionesSalida2022", Element.AEATRETENCIONESSALIDA2022);
		this.nameToTypeMapping.put("IdDoc", Element.IDDOC);
		this.nameToTypeMapping.put("CodModelo", Element.CODMODELO);
		this.nameToTypeMapping.put("Ejercicio", Element.EJERCICIO);
		this.nameToTypeMapping.put("Retenido", Element.RETENIDO);
	}

	@Override
	public void preparamosLectura() {
		this.indiceRetenedorLeido = -1;
	}

	@Override
	public void crearXMLReader(final FileInputStream input, final PerceptorBean modelo, final boolean importarXML,
			final boolean buscarRetenedor, final boolean soloLeer) throws XMLStreamException {

		if (this.factory == null) {
			this.factory = XMLInputFactory.newInstance();
			this.factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			this.factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		}
		// The reader is built only once, so a second call before cerrarReader keeps reading the
		// first stream and only updates the model and flags.
		if (this.xmlReader == null) {
			this.xmlReader = this.factory.createXMLStreamReader(input);
		}

		this.modelo = modelo;
		this.importarXML = importarXML;
		this.buscarRetenedor = buscarRetenedor;
		this.soloLeer = soloLeer;

	}

	@Override
	public void cerrarReader() {
		try {

			if (this.lista != null) {
				this.lista = null;
			}

			if (this.xmlReader != null) {
				this.xmlReader.close();
				this.xmlReader = null;
			}

			this.modelo = null;
			this.factory = null;

		} catch (XMLStreamException e) {
			getLog().severe(e.getMessage());
		}
	}

	@Override
	public void readXml(final int indiceRetenedorALeer) throws XMLStreamException {

		this.indiceRetenedorALeer = indiceRetenedorALeer;

		// The stream position persists between calls, so each call resumes after the Retenedor
		// where the previous call stopped; without a match it runs to the end of the document.
		while (this.xmlReader.hasNext()) {
			final int eventType = this.xmlReader.next();

			switch (eventType) {
			case XMLStreamConstants.END_ELEMENT:
				if (ended(this.xmlReader.getLocalName())) {
					return;
				}
				break;
			case XMLStreamConstants.START_ELEMENT:
				startElement(this.xmlReader.getLocalName());
				break;
			case XMLStreamConstants.CHARACTERS:
				processText(this.xmlReader.getText());
				break;
			}
		}
	}

	private void startElement(final String localName) throws XMLStreamException {
		this.currentElement = this.nameToTypeMapping.get(localName);
		// A new buffer at every start tag means only the text of leaf elements such as Nif
		// survives.
		this.currentText = new StringBuilder(256);

		if (this.currentElement == Element.IDDOC || this.currentElement == Element.CODMODELO
				|| this.currentElement == Element.EJERCICIO) {
			return;
		}

		if (this.soloLeer) {
			// Vamos a buscar el número total de retenedores y
			// su nombre y nif

			if (this.currentElement == Element.AEATRETENCIONESENTRADA2022) {
				this.lista = new ArrayList<>();
				this.estamosRetenedor = false;
			}
			if (this.currentElement == Element.AEATRETENCIONESSALIDA2022) {
				this.lista = new ArrayList<>();
				this.estamosRetenedor = false;
			}

			if (this.currentElement == Element.RETENEDOR) {

				// Without buscarRetenedor the counter stays unchanged and every Retenedor is added
				// to the list.
				if (this.buscarRetenedor) {
					this.indiceRetenedorLeido++;
				}

				this.estamosRetenedor = true;
				this.retenedor = new NombreNif();
				return;
			}
			if (this.currentElement == Element.RETENIDO) {
				this.estamosRetenedor = false;
				return;
			}

			return;

		} // soloLeer

		// leemos para hacer los cálculos del retenedor

		if (this.currentElement == Element.RETENEDOR) {
			// Clears the model's previous data before each Retenedor so values do not carry over.
			this.modelo.borraDatos();
			this.indiceRetenedorLeido++;
			this.estamosRetenedor = true;
			return;
		}

		if (this.currentElement == Element.RETENIDO) {
			this.estamosRetenedor = false;
			return;
		}

	}

	/**
	 * @return true cuando se ha terminado de leer el retenedor buscado
	 */
	private boolean ended(final String localName) {
		this.currentElement = this.nameToTypeMapping.get(localName);
		if (this.currentElement != null) {

			if (this.currentElement == Element.AEATRETENCIONESENTRADA2022
					|| this.currentElement == Element.IDDOC
					|| this.currentElement == Element.CODMODELO
					|| this.currentElement == Element.EJERCICIO) {
				return false;
			}

			if (this.soloLeer) {
				// solo queremos el nombre y nif del retenedor
				if ("Retenedor".equalsIgnoreCase(this.currentElement.toString())
						|| "Nif".equalsIgnoreCase(this.currentElement.toString())
						|| "ApellidosNombre".equalsIgnoreCase(this.currentElement.toString())) {
				} else {
					return false;
				}

				switch (this.currentElement) {
				case NIF:
					if (this.estamosRetenedor) {
						this.retenedor.setNif(this.currentText.toString());
					}
					break;
				case APELLIDOSNOMBRE:
					if (this.estamosRetenedor) {
						this.retenedor.setNombre(this.currentText.toString());
					}
					break;
				case RETENEDOR:

					if (this.buscarRetenedor) {
						// With indiceRetenedorALeer 1, only the second Retenedor, whose index is
						// 1, goes into the list.
						if (this.indiceRetenedorALeer == this.indiceRetenedorLeido) {
							this.lista.add(this.retenedor);
						}
					} else {
						this.lista.add(this.retenedor);
					}

					this.retenedor = null;

					this.estamosRetenedor = false;
					break;

				default:
					break;
				}

			} else {

				// tenemos que leer los datos del retenedor para cada cálculo

				if (this.indiceRetenedorALeer != this.indiceRetenedorLeido) {
					return false;
				}

				switch (this.currentElement) {
				case NIF:
					if (this.estamosRetenedor) {
						// When importing, the value already in the model is written back and the
						// file's text is ignored.
						if (!this.importarXML) {
							this.modelo.setValor("nifret", this.currentText.toString());
						} else {
							this.modelo.setValor("nifret", (String) this.modelo.getValor("nifret"));
						}
					}
					break;
				case APELLIDOSNOMBRE:
					if (this.estamosRetenedor) {
						if (!this.importarXML) {
							this.modelo.setValor("aperet", this.currentText.toString());
						} else {
							this.modelo.setValor("aperet", (String) this.modelo.getValor("aperet"));
						}
					}
					break;
				case RETENEDOR:
					this.estamosRetenedor = false;
					// Returning true makes readXml return, leaving the reader just after this
					// Retenedor's end tag.
					return true;
				default:
					break;
				}

			}
			// Clearing both fields stops whitespace after the end tag from being appended to a
			// finished value.
			this.currentElement = null;
			this.currentText = null;
		}
		return false;
	}

	private void processText(final String text) {
		// Text can arrive as several CHARACTERS events, so each piece is appended to the buffer.
		if (this.currentElement != null) {
			if (this.currentText != null) {
				this.currentText.append(text);
			}
		}
	}

	@Override
	public List<String> getLista() {
		// The list is null until a root element has been read in soloLeer mode, and again after
		// cerrarReader.
		if (lista == null) {
			return null;
		}
		
		final ArrayList<String> hm = new ArrayList<>();
		final int numl = lista.size();
		NombreNif nn;
		for (int i = 0; i < numl; i++) {
			nn = this.lista.get(i);
			// Builds each entry as name, a hyphen, then NIF; a missing name or NIF appears as
			// "null".
			hm.add(new StringBuilder(String.valueOf(nn.getNombre())).append("-").append(nn.getNif()).toString());
		}
		return hm;
	}
	
	private Logger getLog() {
		// Logs under the PerceptorBeanImpl class name, not under this class.
		return Logger.getLogger(PerceptorBeanImpl.class.getName());
	}
	
}
