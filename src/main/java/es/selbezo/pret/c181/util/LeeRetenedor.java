/*
 * Streams through a retenciones XML file with StAX and picks out retenedor data. In soloLeer mode
 * it collects the name and NIF of retenedores into a list; otherwise it loads the Nif and
 * ApellidosNombre of one retenedor, chosen by its zero-based position, into the PerceptorBean
 * model. Callers create the reader with crearXMLReader, reset the count with preparamosLectura,
 * and then call readXml. readXml passes each StAX event to startElement, processText or ended,
 * which share currentElement, currentText, the retenedor counters and the estamosRetenedor flag.
 * That flag tells the retenedor's own Nif and ApellidosNombre apart from those inside Retenido.
 */
package es.selbezo.pret.c181.util;

import es.selbezo.pret.c181.api.bean.PerceptorBean;
import es.selbezo.pret.c181.api.staxi.ILeeRetenedor;
import es.selbezo.pret.c181.imp.bean.PerceptorBeanImpl;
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

/**
 * Devuelve una lista con los nombres y nif de los retenedores del fichero de
 * retenciones entregado, ESTA CLASE SE USA SOLO PARA AHORRAR TIEMPO Y EVITAR EL
 * PARSEO COMPLETO EN UN FICHERO XML
 */
public class LeeRetenedor implements ILeeRetenedor {

	private static final long serialVersionUID = 1L;
	private XMLInputFactory factory = null;
	/**
	 * Maps element local names to their enum value; names not in the map give null, and their text
	 * is then ignored.
	 */
	private final HashMap<String, Element> nameToTypeMapping = new HashMap<>();
	private StringBuilder currentText;
	private Element currentElement;
	private PerceptorBean modelo = null;

	/**
	 * Index of the last Retenedor started; -1 means none yet, so the first Retenedor gets index 0.
	 * In soloLeer mode it only counts when buscarRetenedor is set.
	 */
	int indiceRetenedorLeido = -1;
	/**
	 * Target index passed to readXml, compared with indiceRetenedorLeido when a Retenedor or one
	 * of its children ends.
	 */
	int indiceRetenedorALeer;
	// Variables para solo leer
	private ArrayList<NombreNif> lista = null;
	private NombreNif retenedor;
	/**
	 * True from the start of a Retenedor until the start of its first Retenido, so a Nif or
	 * ApellidosNombre ending in that span belongs to the retenedor.
	 */
	boolean estamosRetenedor = false;
	String nif;
	XMLStreamReader xmlReader = null;

	boolean importarXML = false;
	boolean buscarRetenedor = false;
	boolean soloLeer = false;

	public LeeRetenedor() {
		// Keys are compared with StAX local names, so namespace prefixes play no part in the
		// lookup.
		nameToTypeMapping.put("Nif", Element.NIF);
		nameToTypeMapping.put("ApellidosNombre", Element.APELLIDOSNOMBRE);
		nameToTypeMapping.put("Retenedor", Element.RETENEDOR);
		nameToTypeMapping.put("IdDoc", Element.IDDOC);
		nameToTypeMapping.put("AEATRetencionesEntrada2018", Element.AEATRETENCIONESENTRADA2018);
		nameToTypeMapping.put("AEATRetencionesSalida2018", Element.AEATRETENCIONESSALIDA2018);
		nameToTypeMapping.put("CodModelo", Element.CODMODELO);
		nameToTypeMapping.put("Ejercicio", Element.EJERCICIO);
		nameToTypeMapping.put("Retenido", Element.RETENIDO);
	}

	@Override
	public void preparamosLectura() {
		// Only the counter is reset; the reader keeps its position in the stream.
		indiceRetenedorLeido = -1;
	}

	/**
	 *
	 * @param input
	 * @param modelo
	 * @param importarXML
	 * @param buscarRetenedor
	 * @param soloLeer
	 * @throws javax.xml.stream.XMLStreamException
	 */
	@Override
	public void crearXMLReader(final FileInputStream input, final PerceptorBean modelo, final boolean importarXML,
			final boolean buscarRetenedor, final boolean soloLeer) throws XMLStreamException {

		// The factory is built once and reused until cerrarReader clears it.
		if (factory == null) {
			// Sin entidades externas ni DTD
			factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		}
		// An existing reader is kept, so the input of a later call is ignored until cerrarReader
		// sets xmlReader back to null.
		if (xmlReader == null) {
			xmlReader = factory.createXMLStreamReader(input);
		}

		// The model and the mode flags are replaced on every call, even when the reader was kept.
		this.modelo = modelo;
		this.importarXML = importarXML;
		this.buscarRetenedor = buscarRetenedor;
		this.soloLeer = soloLeer;
	}

	@Override
	public void cerrarReader() {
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
			// Close failures are logged at SEVERE and not rethrown.
			getLog().severe(e.getMessage());
		}
	}

	/**
	 * Lee el fichero de retenciones hasta terminar el retenedor indicado o el
	 * fichero.
	 *
	 * @param indiceRetenedorALeer
	 * @throws XMLStreamException
	 */
	@Override
	public void readXml(final int indiceRetenedorALeer) throws XMLStreamException {
		this.indiceRetenedorALeer = indiceRetenedorALeer;
		int eventType;

		// In soloLeer mode ended never returns true, so this loop runs to the end of the document;
		// in the other mode it stops right after the end tag of the target Retenedor, and the next
		// call resumes from there.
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
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Sets currentElement from the start tag and then, depending on the mode, clears the model,
	 * counts Retenedor elements and sets estamosRetenedor; IdDoc, CodModelo and Ejercicio only get
	 * a new buffer.
	 */
	private void startElement(final String localName) throws XMLStreamException {
		currentElement = nameToTypeMapping.get(localName);

		// The buffer is created even for unknown names; processText skips their text because
		// currentElement is null.
		currentText = new StringBuilder(256);
		if (currentElement == Element.IDDOC || currentElement == Element.CODMODELO
				|| currentElement == Element.EJERCICIO) {
			return;
		}
		if (soloLeer) {
			//Primera instrucción para aprovechar la inicialización del arrayList
			if (currentElement == Element.AEATRETENCIONESENTRADA2018) {
				// The list is started at the root element of an entry or exit document, so
				// getLista returns null until a root has been read.
				lista = new ArrayList<>();
				estamosRetenedor = false;
			}
			if (currentElement == Element.AEATRETENCIONESSALIDA2018) {
				lista = new ArrayList<>();
				estamosRetenedor = false;
			}

			if (currentElement == Element.RETENEDOR) {
				// Example with target 1: the counter goes from -1 to 0 at the first Retenedor and
				// to 1 at the second, and only the second is added in ended.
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
			return;
		}
		// In calculation mode every Retenedor start clears the model and is counted, not just the
		// target one.
		if (currentElement == Element.RETENEDOR) {
			modelo.borraDatos();
			indiceRetenedorLeido++;
			estamosRetenedor = true;
			return;
		}

		if (currentElement == Element.RETENIDO) {
			estamosRetenedor = false;
		}
	}

	/**
	 * Returns true only in calculation mode, at the end tag of the target Retenedor; otherwise it
	 * stores collected text and returns false.
	 */
	private boolean ended(final String localName) {
		currentElement = nameToTypeMapping.get(localName);
		if (currentElement == null) {
			return false;
		}

		if (currentElement == Element.AEATRETENCIONESENTRADA2018 || currentElement == Element.IDDOC
				|| currentElement == Element.CODMODELO || currentElement == Element.EJERCICIO) {
			return false;
		}
		if (soloLeer) {
			// Enum names are upper case, so the comparison ignores case; only NIF, APELLIDOSNOMBRE
			// and RETENEDOR get through.
			if (!"Retenedor".equalsIgnoreCase(currentElement.toString()) && !"Nif".equalsIgnoreCase(currentElement.toString())
					&& !"ApellidosNombre".equalsIgnoreCase(currentElement.toString())) {
				return false;
			}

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
					if (buscarRetenedor && indiceRetenedorALeer == indiceRetenedorLeido) {
						lista.add(retenedor);
					} else if (!buscarRetenedor) {
						// Without buscarRetenedor every retenedor is added, in document order.
						lista.add(retenedor);
					}
					retenedor = null;
					estamosRetenedor = false;
					break;
				default:
					break;
			}
		} else {

			// Elements of other retenedores are skipped here, before any text is used.
			if (indiceRetenedorALeer != indiceRetenedorLeido) {
				return false;
			}

			switch (currentElement) {
				case NIF:
					if (estamosRetenedor) {
						// With importarXML the partida is written back with its current model
						// value, so the file text is not taken.
						if (!importarXML) {
							modelo.setValor("nifret", currentText.toString());
						} else {
							modelo.setValor("nifret", (String) modelo.getValor("nifret"));
						}
					}
					break;
				case APELLIDOSNOMBRE:
					if (estamosRetenedor) {
						if (!importarXML) {
							modelo.setValor("aperet", currentText.toString());
						} else {
							modelo.setValor("aperet", (String) modelo.getValor("aperet"));
						}
					}
					break;
				case RETENEDOR:
					estamosRetenedor = false;
					return true;
				default:
					break;
			}
		}
		currentElement = null;
		currentText = null;
		return false;
	}

	/**
	 * One element's text may arrive in several CHARACTERS events; they are joined here.
	 */
	private void processText(final String text) {
		if (currentElement != null && currentText != null) {
			currentText.append(text);
		}
	}

	@Override
	public List<String> getLista() {
		// null means no root element has been read in soloLeer mode, or the reader was closed.
		if (lista == null) {
			return null;
		}

		NombreNif nn;
		int numl = lista.size();
		ArrayList<String> hm = new ArrayList<>();
		for (int i = 0; i < numl; i++) {
			nn = lista.get(i);
			// Each entry is "nombre-nif"; nombre X and nif Y give "X-Y", and a null part appears
			// as the text "null".
			hm.add(nn.getNombre() + "-" + nn.getNif());
		}
		return hm;
	}

	/**
	 * Logger propio de la clase.
	 *
	 * @return instancia del Logger.
	 */
	private Logger getLog() {
		// Messages go to the logger named after PerceptorBeanImpl, not this class.
		return Logger.getLogger(PerceptorBeanImpl.class.getName());
	}

	private enum Element {

		NIF,

		APELLIDOSNOMBRE,

		RETENEDOR,

		AEATRETENCIONESENTRADA2018,

		AEATRETENCIONESSALIDA2018,

		IDDOC,

		CODMODELO,

		EJERCICIO,

		RETENIDO
	};
}
