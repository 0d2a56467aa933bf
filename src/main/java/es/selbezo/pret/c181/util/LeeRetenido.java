/*
 * Reads retenidos from a retenciones file with StAX and keeps a stack of the open element names,
 * so each element is handled by its path below the document root. readXml sends start tags to
 * startElement, text into currentText and end tags to ended. startElement counts Retenedor and
 * Retenido elements and creates list entries or descendiente and ascendiente beans. ended stores
 * the text of finished elements and tells readXml when to stop. Data for the model is taken from
 * leerDato and the DATOS table. Counters and the stack carry over between readXml calls until
 * preparamosLectura resets them.
 */
package es.selbezo.pret.c181.util;

import es.selbezo.pret.c181.api.bean.AscendienteBean;
import es.selbezo.pret.c181.api.bean.DescendienteBean;
import es.selbezo.pret.c181.api.bean.PerceptorBean;
import es.selbezo.pret.c181.api.bean.PerceptorBeanTipos;
import es.selbezo.pret.c181.api.staxi.ILeeRetenido;
import es.selbezo.pret.c181.imp.bean.PerceptorBeanImpl;
import es.selbezo.pret.c200.util.NombreNif;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Lee los retenidos del fichero de retenciones de 2018 (documentos de entrada
 * o de salida).
 * <ul>
 * <li>Sólo lectura: cada readXml lee hasta el final del siguiente retenedor y
 * getLista da sus retenidos ("nombre-nif").</li>
 * <li>Cálculo: readXml(i, j) carga en el modelo el retenido j del retenedor i,
 * borrando antes los datos del anterior salvo los del retenedor.</li>
 * </ul>
 */
public class LeeRetenido implements ILeeRetenido {

	private static final long serialVersionUID = 1L;

	/**
	 * Paths are relative to the root, so a Retenedor directly under the root has the path
	 * "Retenedor".
	 */
	private static final String RETENEDOR = "Retenedor";

	private static final String RETENIDO = "Retenedor/Retenido";

	/**
	 * Datos del retenido por su ruta bajo Retenido: clave de la partida y valor
	 * que se asigna (null: el texto del elemento).
	 */
	private static final Map<String, Object[]> DATOS = new HashMap<>();

	static {
		// A null value takes the element's trimmed text, and a fixed value marks that the element
		// was present. Parents end after their children, so for Situacion2 nifcon is set before
		// situfam.
		dato("Nif", "nifper", null);
		dato("ApellidosNombre", "apeper", null);
		dato("AñoNacimiento", "anoper", null);
		dato("ResidenciaCeutaMelilla", "resiceme", Boolean.TRUE);
		dato("SituacionFamiliar/Situacion1", "situfam", PerceptorBeanTipos.SITUACION1);
		dato("SituacionFamiliar/Situacion2", "situfam", PerceptorBeanTipos.SITUACION2);
		dato("SituacionFamiliar/Situacion2/NifConyuge", "nifcon", null);
		dato("SituacionFamiliar/Situacion3", "situfam", PerceptorBeanTipos.SITUACION3);
		dato("Discapacidad/Grado1", "discaper", PerceptorBeanTipos.ENTRE33Y65);
		dato("Discapacidad/Grado1/MovilidadReducida", "movilper", Boolean.TRUE);
		dato("Discapacidad/Grado2", "discaper", PerceptorBeanTipos.MAS65);
		dato("SituacionLaboral/TrabajadorActivo", "situper", PerceptorBeanTipos.ACTIVO);
		dato("SituacionLaboral/TrabajadorActivo/Contrato", "contrato", null);
		dato("SituacionLaboral/TrabajadorActivo/MovilidadGeografica", "movil", Boolean.TRUE);
		dato("SituacionLaboral/Pensionista", "situper", PerceptorBeanTipos.PENSIONISTA);
		dato("SituacionLaboral/Desempleado", "situper", PerceptorBeanTipos.DESEMPLEADO);
		dato("SituacionLaboral/OtraSituacion", "situper", PerceptorBeanTipos.OTRASSITUACIONES);
		dato("RetribAnuales", "retrib", null);
		dato("Reducciones/Irregularidad1", "irregular1", null);
		dato("Reducciones/Irregularidad2", "irregular2", null);
		dato("Cotizaciones", "cotizaciones", null);
		dato("PensionCompensatoria", "conyuge", null);
		dato("AnualidadesHijos", "anualidades", null);
		dato("RdtosObtenidosCeutaMelilla", "renceme", Boolean.TRUE);
		dato("PagoPrestamosVivienda", "presviv", Boolean.TRUE);
		dato("Regularizacion", "regularizacion", Boolean.TRUE);
		dato("Regularizacion/RetribSatisfechas", "percibido", null);
		dato("Regularizacion/RetencionPracticada", "retenido", null);
		dato("Regularizacion/RetribAnualesIniciales", "retriba", null);
		dato("Regularizacion/RetencionAnualInicial", "importea", null);
		dato("Regularizacion/BaseRetencion", "basea", null);
		dato("Regularizacion/TipoRetencion", "tipoa", null);
		dato("Regularizacion/ResidenciaInicialCeutaMelilla", "rencemea", Boolean.TRUE);
		dato("Regularizacion/MinimoPersonalFamiliarInicial", "minperfaa", null);
	}

	/**
	 * A later call with the same ruta replaces the earlier entry.
	 */
	private static void dato(final String ruta, final String clave, final Object valor) {
		DATOS.put(ruta, new Object[] { clave, valor });
	}

	/** Raíces de los documentos del ejercicio. */
	private static final String RAIZ_ENTRADA = "AEATRetencionesEntrada" + PerceptorBeanTipos.ANIOEJ_CAD;

	/**
	 * Only documents whose root has one of these two names are processed; any other root makes
	 * ruta() null, and every element is then ignored.
	 */
	private static final String RAIZ_SALIDA = "AEATRetencionesSalida" + PerceptorBeanTipos.ANIOEJ_CAD;

	private XMLStreamReader xmlReader = null;

	private PerceptorBean modelo = null;

	private boolean soloLeer = false;

	/** Elementos abiertos, desde la raíz. */
	private final ArrayList<String> pila = new ArrayList<>();

	/**
	 * Buffer of the element that started last; it is set to null at every end tag, so a parent
	 * with children ends with an empty text.
	 */
	private StringBuilder currentText;

	/**
	 * Starts at -1; each Retenedor start increments it and resets indiceRetenidoLeido to -1, so
	 * retenido indexes count from 0 within each retenedor.
	 */
	private int indiceRetenedorLeido = -1;

	private int indiceRetenidoLeido = -1;

	private int indiceRetenedorALeer;

	private int indiceRetenidoALeer;

	/**
	 * True from the start of the chosen Retenido until its end; Descendiente, Ascendiente and data
	 * elements are only handled while it is set.
	 */
	private boolean leyendoRetenido = false;

	/**
	 * Reset at each readXml call and set only when the chosen Retenido ends.
	 */
	private boolean encontrado = false;

	// Variables para solo leer
	private ArrayList<NombreNif> lista = null;

	/**
	 * The NombreNif being filled in soloLeer mode; it is created at each Retenido start.
	 */
	private NombreNif retenido;

	// Variables para el cálculo
	private DescendienteBean descendiente;

	/**
	 * Set when a Descendiente or Ascendiente element starts; leerDato writes that element's
	 * children into the latest bean.
	 */
	private AscendienteBean ascendiente;

	@Override
	public void preparamosLectura() {
		// Counters, flags and the stack are reset, but xmlReader keeps its current position.
		indiceRetenedorLeido = -1;
		indiceRetenidoLeido = -1;
		leyendoRetenido = false;
		encontrado = false;
		pila.clear();
	}

	/**
	 * Crea el lector sobre el fichero. importarXML y buscarRetenido no cambian la lectura.
	 */
	@Override
	public void crearXMLReader(final FileInputStream input, final PerceptorBean modelo, final boolean importarXML,
			final boolean buscarRetenido, final boolean soloLeer) throws XMLStreamException {
		// A reader is created only when none exists; later calls keep reading the same stream and
		// only replace the model and the mode.
		if (xmlReader == null) {
			// Sin entidades externas ni DTD
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xmlReader = factory.createXMLStreamReader(input);
		}
		this.modelo = modelo;
		this.soloLeer = soloLeer;
	}

	@Override
	public void borrarLista() {
		// getLista then returns null until the next Retenedor starts in soloLeer mode.
		lista = null;
	}

	@Override
	public void cerrarReader() {
		lista = null;
		modelo = null;
		try {
			if (xmlReader != null) {
				xmlReader.close();
			}
		} catch (XMLStreamException e) {
			getLog().severe(e.getMessage());
		}
		// Nulled even when close fails, so the next crearXMLReader opens a new reader.
		xmlReader = null;
	}

	/**
	 * Lee hasta el final del siguiente retenedor (sólo lectura) o del retenido
	 * indicado (cálculo).
	 */
	@Override
	public void readXml(final int indiceRetenedor, final int indiceRetenido) throws XMLStreamException {
		indiceRetenedorALeer = indiceRetenedor;
		indiceRetenidoALeer = indiceRetenido;
		// Cleared first so that a call that reaches the end of the document without the chosen
		// retenido reports false.
		encontrado = false;
		while (xmlReader.hasNext()) {
			switch (xmlReader.next()) {
				case XMLStreamConstants.START_ELEMENT:
					startElement(xmlReader.getLocalName());
					break;
				case XMLStreamConstants.CHARACTERS:
					// Text that follows a child's end tag is dropped, because currentText is null
					// at that point.
					if (currentText != null) {
						currentText.append(xmlReader.getText());
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					if (ended()) {
						return;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Ruta del elemento abierto bajo la raíz ("Retenedor/Retenido/Nif"), o null
	 * si el documento no es del ejercicio.
	 */
	private String ruta() {
		// Example: a stack of root, "Retenedor", "Retenido", "Nif" gives "Retenedor/Retenido/Nif";
		// with only the root open it gives the empty string.
		if (pila.isEmpty() || !(RAIZ_ENTRADA.equals(pila.get(0)) || RAIZ_SALIDA.equals(pila.get(0)))) {
			return null;
		}
		return String.join("/", pila.subList(1, pila.size()));
	}

	private void startElement(final String localName) {
		// The element is pushed before ruta() runs, so the path includes the element that is
		// starting.
		pila.add(localName);
		currentText = new StringBuilder();
		String ruta = ruta();
		// Example target (1, 0): the second Retenedor sets indiceRetenedorLeido to 1, its first
		// Retenido sets indiceRetenidoLeido to 0, both match and empezarRetenido runs.
		if (RETENEDOR.equals(ruta)) {
			indiceRetenedorLeido++;
			indiceRetenidoLeido = -1;
			if (soloLeer) {
				// Each Retenedor starts a new list, so getLista shows only the retenidos of the
				// latest retenedor.
				lista = new ArrayList<>();
			}
		} else if (RETENIDO.equals(ruta)) {
			indiceRetenidoLeido++;
			if (soloLeer) {
				retenido = new NombreNif();
			} else if (indiceRetenedorLeido == indiceRetenedorALeer && indiceRetenidoLeido == indiceRetenidoALeer) {
				empezarRetenido();
			}
		} else if (leyendoRetenido && (RETENIDO + "/Descendiente").equals(ruta)) {
			// The bean is added to the model list before its children are read, and leerDato fills
			// it as they end.
			descendiente = modelo.createDescendienteBean();
			modelo.getDescendientes().add(descendiente);
		} else if (leyendoRetenido && (RETENIDO + "/Ascendiente").equals(ruta)) {
			ascendiente = modelo.createAscendienteBean();
			modelo.getAscendientes().add(ascendiente);
		}
	}

	/**
	 * Borra los datos y errores del retenido anterior conservando los del retenedor.
	 */
	private void empezarRetenido() {
		// The "nifret" and "aperet" values are read before borraDatos and written back after it,
		// so they survive while every other partida is cleared.
		Object nifret = modelo.getValor("nifret");
		Object aperet = modelo.getValor("aperet");
		modelo.borraDatos();
		modelo.setValor("nifret", nifret);
		modelo.setValor("aperet", aperet);
		leyendoRetenido = true;
	}

	/**
	 * Trata el final de un elemento.
	 * @return true si ya se ha leído lo pedido
	 */
	private boolean ended() {
		// The path is computed before the pop, so it names the element that is ending; texto is
		// trimmed and is empty when there is no buffer.
		String ruta = ruta();
		String texto = currentText == null ? "" : currentText.toString().trim();
		pila.remove(pila.size() - 1);
		currentText = null;
		if (ruta == null) {
			return false;
		}
		if (soloLeer) {
			switch (ruta) {
				case RETENIDO + "/Nif":
					retenido.setNif(texto);
					break;
				case RETENIDO + "/ApellidosNombre":
					retenido.setNombre(texto);
					break;
				case RETENIDO:
					lista.add(retenido);
					break;
				case RETENEDOR:
					// Returning true at the end of a Retenedor stops readXml there, so each
					// soloLeer call lists one retenedor.
					return true;
				default:
					break;
			}
			return false;
		}
		// In calculation mode, elements outside the chosen retenido are skipped.
		if (!leyendoRetenido) {
			return false;
		}
		if (RETENIDO.equals(ruta)) {
			// Clearing the flag makes the elements that follow this Retenido be ignored.
			leyendoRetenido = false;
			encontrado = true;
			return true;
		}
		if (ruta.startsWith(RETENIDO + "/")) {
			// Example: "Retenedor/Retenido/Discapacidad/Grado1" loses its first 19 characters and
			// becomes "Discapacidad/Grado1", which DATOS maps to discaper with ENTRE33Y65.
			leerDato(ruta.substring(RETENIDO.length() + 1), texto);
		}
		return false;
	}

	/**
	 * Pasa al modelo el dato de un elemento del retenido.
	 * @param ruta ruta del elemento bajo Retenido
	 * @param texto texto del elemento
	 */
	private void leerDato(final String ruta, final String texto) {
		// Paths that write to descendiente or ascendiente beans, or that need parsing, are handled
		// here, and the rest go to DATOS. Non-numeric text makes Integer.valueOf or
		// Integer.parseInt throw NumberFormatException, which leaves readXml.
		switch (ruta) {
			case "Descendiente/AñoNacimiento":
				descendiente.setAnioNacimiento(Integer.valueOf(texto));
				break;
			case "Descendiente/AñoAdopcion":
				descendiente.setAnioAdopcion(Integer.valueOf(texto));
				break;
			case "Descendiente/ComputadoEntero":
				descendiente.setPorEntero(true);
				break;
			case "Descendiente/Discapacidad/Grado1":
				descendiente.setDiscapacidad(PerceptorBeanTipos.ENTRE33Y65);
				break;
			case "Descendiente/Discapacidad/Grado1/MovilidadReducida":
				descendiente.setMovilidadReducida(true);
				break;
			case "Descendiente/Discapacidad/Grado2":
				descendiente.setDiscapacidad(PerceptorBeanTipos.MAS65);
				break;
			case "Ascendiente/AñoNacimiento":
				ascendiente.setAnioNacimiento(Integer.valueOf(texto));
				break;
			case "Ascendiente/Convivencia":
				ascendiente.setConvivencia(Integer.valueOf(texto));
				break;
			case "Ascendiente/Discapacidad/Grado1":
				ascendiente.setDiscapacidad(PerceptorBeanTipos.ENTRE33Y65);
				break;
			case "Ascendiente/Discapacidad/Grado1/MovilidadReducida":
				ascendiente.setMovilidadReducida(true);
				break;
			case "Ascendiente/Discapacidad/Grado2":
				ascendiente.setDiscapacidad(PerceptorBeanTipos.MAS65);
				break;
			case "Regularizacion/Causa":
				// The element's text is the index: "2" sets causa at index 2 to TRUE.
				modelo.setValor("causa", Boolean.TRUE, Integer.parseInt(texto));
				break;
			case "Regularizacion/MinoracionPrestamosVivienda":
				modelo.setValor("minorado", Boolean.TRUE);
				// The amount is stored as text, not parsed.
				modelo.setValor("minopagoa", texto);
				break;
			default:
				// Paths absent from DATOS, such as container elements, are ignored.
				Object[] dato = DATOS.get(ruta);
				if (dato != null) {
					modelo.setValor((String) dato[0], dato[1] == null ? texto : dato[1]);
				}
				break;
		}
	}

	@Override
	public List<String> getLista() {
		if (lista == null) {
			return null;
		}
		ArrayList<String> hm = new ArrayList<>();
		for (NombreNif nn : lista) {
			// Entries are "nombre-nif", in the order the retenidos were read.
			hm.add(nn.getNombre() + "-" + nn.getNif());
		}
		return hm;
	}

	@Override
	public boolean encontrado() {
		// True only if the last readXml in calculation mode reached the end of the requested
		// retenido.
		return encontrado;
	}

	/**
	 * Logger propio de la clase.
	 *
	 * @return instancia del Logger.
	 */
	private Logger getLog() {
		// Messages go to the logger named after PerceptorBeanImpl.
		return Logger.getLogger(PerceptorBeanImpl.class.getName());
	}
}
