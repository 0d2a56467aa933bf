package es.selbezo.pret.c170.util;

import es.selbezo.pret.c170.api.bean.AscendienteBean;
import es.selbezo.pret.c170.api.bean.DescendienteBean;
import es.selbezo.pret.c170.api.bean.PerceptorBean;
import es.selbezo.pret.c200.util.NombreNif;

import java.io.FileInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Lee los retenidos del fichero XML de entrada.
 * Sin modelo, cuenta los retenidos de cada retenedor (lista "nombre-nif").
 * Con modelo, rellena el modelo con los datos de un retenido concreto.
 **/
public class StaxLeerRetenido implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Elementos del retenido con valor: ruta dentro del Retenido y clave del modelo. */
	private static final Map<String, String> CLAVES = new HashMap<String, String>();
	/** Elementos del retenido cuya presencia fija un valor entero de una clave. */
	private static final Map<String, Object[]> OPCIONES = new HashMap<String, Object[]>();

	static {
		// Paths are relative to the Retenido and joined with "/".
		CLAVES.put("Nif", "NIFPER");
		CLAVES.put("ApellidosNombre", "APEPER");
		CLAVES.put("AñoNacimiento", "ANOPER");
		CLAVES.put("ResidenciaCeutaMelilla", "RESICEME");
		CLAVES.put("SituacionFamiliar/Situacion2/NifConyuge", "NIFCON");
		CLAVES.put("Discapacidad/Grado1/MovilidadReducida", "MOVILPER");
		CLAVES.put("SituacionLaboral/TrabajadorActivo/Contrato", "CONTRATO");
		CLAVES.put("SituacionLaboral/TrabajadorActivo/MovilidadGeografica", "MOVIL");
		CLAVES.put("RetribAnuales", "RETRIB");
		CLAVES.put("Reducciones/Irregularidad1", "IRREGULAR1");
		CLAVES.put("Reducciones/Irregularidad2", "IRREGULAR2");
		CLAVES.put("Cotizaciones", "COTIZACIONES");
		CLAVES.put("PensionCompensatoria", "CONYUGE");
		CLAVES.put("AnualidadesHijos", "ANUALIDADES");
		CLAVES.put("RdtosObtenidosCeutaMelilla", "RENCEME");
		CLAVES.put("PagoPrestamosVivienda", "PRESVIV");
		CLAVES.put("Regularizacion/RetribSatisfechas", "PERCIBIDO");
		CLAVES.put("Regularizacion/RetencionPracticada", "RETENIDO");
		CLAVES.put("Regularizacion/RetribAnualesIniciales", "RETRIBA");
		CLAVES.put("Regularizacion/RetencionAnualInicial", "IMPORTEA");
		CLAVES.put("Regularizacion/BaseRetencion", "BASEA");
		CLAVES.put("Regularizacion/TipoRetencion", "TIPOA");
		CLAVES.put("Regularizacion/ResidenciaInicialCeutaMelilla", "RENCEMEA");
		CLAVES.put("Regularizacion/MinimoPersonalFamiliarInicial", "MINPERFAA");
		CLAVES.put("Regularizacion/MinoracionPrestamosVivienda", "MINOPAGOA");

		// The value comes from which element is present, not from its text. A later element for
		// the same key overwrites an earlier one.
		OPCIONES.put("SituacionFamiliar/Situacion1", new Object[] {"SITUFAM", 1});
		OPCIONES.put("SituacionFamiliar/Situacion2", new Object[] {"SITUFAM", 2});
		OPCIONES.put("SituacionFamiliar/Situacion3", new Object[] {"SITUFAM", 3});
		OPCIONES.put("Discapacidad/Grado1", new Object[] {"DISCAPER", 1});
		OPCIONES.put("Discapacidad/Grado2", new Object[] {"DISCAPER", 2});
		OPCIONES.put("SituacionLaboral/TrabajadorActivo", new Object[] {"SITUPER", 1});
		OPCIONES.put("SituacionLaboral/Pensionista", new Object[] {"SITUPER", 2});
		OPCIONES.put("SituacionLaboral/Desempleado", new Object[] {"SITUPER", 3});
		OPCIONES.put("SituacionLaboral/OtraSituacion", new Object[] {"SITUPER", 4});
	}

	private XMLInputFactory factory = null;
	private XMLStreamReader xmlReader = null;
	private PerceptorBean modelo = null;
	private boolean importarXML = false, buscarRetenido = false;
	/**
	 * Counters start at -1 so the first element counted gets index 0.
	 */
	private int indiceRetenedorLeido = -1, indiceRetenidoLeido = -1;
	private int indiceRetenedorALeer, indiceRetenidoALeer;
	private ArrayList<NombreNif> lista = null;
	private NombreNif retenido;
	private String nifRetenedor, nombreRetenedor;
	private DescendienteBean descendiente;
	private AscendienteBean ascendiente;
	/** Elementos abiertos desde la raíz del documento. */
	private final ArrayDeque<String> ruta = new ArrayDeque<String>();
	private StringBuilder currentText = new StringBuilder(64);

	/**
	 * Constructor de la clase.
	 */
	public StaxLeerRetenido() {
		super();
	}

	/**
	 * Prepara todo lo necesario para la siguiente lectura de XML.
	 */
	public void preparamosLectura() {
		this.indiceRetenedorLeido = -1;
		this.indiceRetenidoLeido = -1;
		// The path is cleared so that a read after an interrupted one does not start at a stale
		// depth.
		this.ruta.clear();
		this.currentText = new StringBuilder(64);
	}

	/**
	 * Crea un objeto reader asociado a un fichero XML.
	 * @param input
	 * @param modelo null para contar los retenidos de cada retenedor.
	 * @param importarXML se conservan el nif y el nombre del retenedor del modelo.
	 * @param buscarRetenido Especifica si hay que buscar un retenido concreto.
	 * @throws XMLStreamException
	 */
	public void crearXMLReader(FileInputStream input, PerceptorBean modelo, boolean importarXML, boolean buscarRetenido) throws XMLStreamException {
		if (this.factory == null) {
			this.factory = XMLInputFactory.newInstance();
			this.factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		}
		// The reader is built once and reused; later calls keep reading the same stream until
		// cerrarReader clears it.
		if (this.xmlReader == null) {
			this.xmlReader = this.factory.createXMLStreamReader(input);
		}

		this.modelo = modelo;
		this.importarXML = importarXML;
		this.buscarRetenido = buscarRetenido;
	}

	/**
	 * Cierra el reader y todos los objetos utilizados.
	 */
	public void cerrarReader() {
		try {
			this.lista = null;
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
	 * Lee el XML hasta terminar el retenedor (sin modelo) o el retenido (con modelo) que se quiere leer.
	 * @param indiceRetenedorALeer
	 * @param indiceRetenidoALeer
	 * @throws XMLStreamException
	 */
	public void readXml(int indiceRetenedorALeer, int indiceRetenidoALeer) throws XMLStreamException {
		this.indiceRetenedorALeer = indiceRetenedorALeer;
		this.indiceRetenidoALeer = indiceRetenidoALeer;
		while (this.xmlReader.hasNext()) {
			switch (this.xmlReader.next()) {
			case XMLStreamConstants.START_ELEMENT:
				startElement(this.xmlReader.getLocalName());
				break;
			case XMLStreamConstants.END_ELEMENT:
				if (ended()) {
					return;
				}
				break;
			case XMLStreamConstants.CHARACTERS:
				// Text accumulates from the last start or end tag, so only leaf elements keep
				// their full text.
				this.currentText.append(this.xmlReader.getText());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Trata el inicio de un elemento: cuenta retenedores y retenidos y crea
	 * los descendientes y ascendientes del retenido que se lee.
	 * @param localName
	 */
	private void startElement(String localName) {
		this.ruta.addLast(localName);
		this.currentText = new StringBuilder(64);
		String rutaRetenido = rutaRetenido();

		// Only a Retenedor directly under the root counts. Its retenidos are numbered from 0
		// again, and in list mode each Retenedor gets a new list, so the list ends up with the
		// retenidos of the Retenedor where reading stopped.
		if (this.ruta.size() == 2 && "Retenedor".equals(localName)) {
			this.indiceRetenedorLeido++;
			this.indiceRetenidoLeido = -1;
			if (this.modelo == null) {
				this.lista = new ArrayList<NombreNif>();
			}
		} else if ("".equals(rutaRetenido)) {
			this.indiceRetenidoLeido++;
			if (this.modelo == null) {
				this.retenido = new NombreNif();
			} else if (esRetenidoALeer()) {
				// Se borran los datos del retenido anterior sin perder los del retenedor.
				String nif = this.importarXML ? (String) this.modelo.getValor("NIFRET") : this.nifRetenedor;
				String nombre = this.importarXML ? (String) this.modelo.getValor("APERET") : this.nombreRetenedor;
				this.modelo.borraDatos();
				this.modelo.setValor("NIFRET", nif);
				this.modelo.setValor("APERET", nombre);
			}
		} else if (this.modelo != null && esRetenidoALeer()) {
			if ("Descendiente".equals(rutaRetenido)) {
				this.descendiente = this.modelo.createDescendienteBean();
			} else if ("Ascendiente".equals(rutaRetenido)) {
				this.ascendiente = this.modelo.createAscendienteBean();
			}
		}
	}

	/**
	 * Finaliza la lectura del elemento XML.
	 * @return true si ha terminado el retenedor (sin modelo) o el retenido (con modelo) que se quiere leer.
	 */
	private boolean ended() {
		// Text and path are taken before the pop, so the path still ends with the closing element.
		String texto = this.currentText.toString();
		String rutaRetenido = rutaRetenido();
		boolean terminado = false;

		// Depth 3 outside a Retenido is a direct child of the Retenedor. Its value is kept for the
		// retenidos that follow in the same Retenedor.
		if (this.ruta.size() == 3 && this.ruta.peekLast().equals("Nif") && rutaRetenido == null) {
			this.nifRetenedor = texto;
		} else if (this.ruta.size() == 3 && this.ruta.peekLast().equals("ApellidosNombre") && rutaRetenido == null) {
			this.nombreRetenedor = texto;
		} else if (this.modelo == null) {
			terminado = contarRetenido(rutaRetenido, texto);
		} else if (rutaRetenido != null && esRetenidoALeer()) {
			rellenarModelo(rutaRetenido, texto);
			// The end of the wanted Retenido stops readXml.
			terminado = "".equals(rutaRetenido);
		}
		this.ruta.removeLast();
		this.currentText = new StringBuilder(64);
		return terminado;
	}

	/**
	 * Sin modelo: añade a la lista los retenidos del retenedor.
	 * @return true al terminar el retenedor que se quiere leer.
	 */
	private boolean contarRetenido(String rutaRetenido, String texto) {
		// Earlier Retenedores are read through; reading stops only at the end of the wanted one.
		if (this.ruta.size() == 2 && "Retenedor".equals(this.ruta.peekLast())) {
			return this.indiceRetenedorLeido == this.indiceRetenedorALeer;
		}
		if ("Nif".equals(rutaRetenido)) {
			this.retenido.setNif(texto);
		} else if ("ApellidosNombre".equals(rutaRetenido)) {
			this.retenido.setNombre(texto);
		} else if ("".equals(rutaRetenido)
				&& (!this.buscarRetenido || this.indiceRetenidoLeido == this.indiceRetenidoALeer)) {
			this.lista.add(this.retenido);
		}
		return false;
	}

	/**
	 * Con modelo: pasa al modelo el elemento del retenido que se lee.
	 */
	private void rellenarModelo(String rutaRetenido, String texto) {
		// Value paths are checked before option paths. A path in neither map and not under a
		// Descendiente or Ascendiente is ignored.
		if (CLAVES.containsKey(rutaRetenido)) {
			String clave = CLAVES.get(rutaRetenido);
			this.modelo.setValor(clave, convertir(clave, texto));
			// A MINOPAGOA value also marks the model as MINORADO.
			if ("MINOPAGOA".equals(clave)) {
				this.modelo.setValor("MINORADO", Boolean.TRUE);
			}
		} else if (OPCIONES.containsKey(rutaRetenido)) {
			Object[] opcion = OPCIONES.get(rutaRetenido);
			this.modelo.setValor((String) opcion[0], opcion[1]);
		} else if ("Regularizacion/Causa".equals(rutaRetenido)) {
			// The text must be an integer; anything else throws NumberFormatException.
			this.modelo.setValor("CAUSA", Boolean.TRUE, Integer.parseInt(texto.trim()));
		} else if (rutaRetenido.startsWith("Descendiente")) {
			// The prefix is cut off, so "Descendiente/AñoNacimiento" becomes "/AñoNacimiento" and
			// the Descendiente end tag becomes "".
			leerDescendiente(rutaRetenido.substring("Descendiente".length()), texto);
		} else if (rutaRetenido.startsWith("Ascendiente")) {
			leerAscendiente(rutaRetenido.substring("Ascendiente".length()), texto);
		}
	}

	private void leerDescendiente(String rutaDescendiente, String texto) {
		switch (rutaDescendiente) {
		case "":
			// The bean is added at its end tag, after all its children have been set.
			this.modelo.getDescendientes().add(this.descendiente);
			break;
		case "/AñoNacimiento":
			// An empty or non-numeric year throws NumberFormatException.
			this.descendiente.setAnioNacimiento(Integer.valueOf(texto.trim()));
			break;
		case "/AñoAdopcion":
			this.descendiente.setAnioAdopcion(Integer.valueOf(texto.trim()));
			break;
		case "/ComputadoEntero":
			// Presence alone sets the flag; the text is not read.
			this.descendiente.setPorEntero(true);
			break;
		case "/Discapacidad/Grado1":
			this.descendiente.setDiscapacidad(1);
			break;
		case "/Discapacidad/Grado1/MovilidadReducida":
			this.descendiente.setMovilidadReducida(true);
			break;
		case "/Discapacidad/Grado2":
			this.descendiente.setDiscapacidad(2);
			break;
		default:
			break;
		}
	}

	private void leerAscendiente(String rutaAscendiente, String texto) {
		switch (rutaAscendiente) {
		case "":
			this.modelo.getAscendientes().add(this.ascendiente);
			break;
		case "/AñoNacimiento":
			this.ascendiente.setAnioNacimiento(Integer.valueOf(texto.trim()));
			break;
		case "/Convivencia":
			this.ascendiente.setConvivencia(Integer.valueOf(texto.trim()));
			break;
		case "/Discapacidad/Grado1":
			this.ascendiente.setDiscapacidad(1);
			break;
		case "/Discapacidad/Grado1/MovilidadReducida":
			this.ascendiente.setMovilidadReducida(true);
			break;
		case "/Discapacidad/Grado2":
			this.ascendiente.setDiscapacidad(2);
			break;
		default:
			break;
		}
	}

	/**
	 * Convierte el texto al tipo de la clave del modelo: los importes con 2 decimales,
	 * los enteros, y las marcas (elementos vacíos) a true.
	 */
	private Object convertir(String clave, String texto) {
		// The type comes from the value the model currently holds for the key. A null or String
		// value keeps the raw text.
		Object actual = this.modelo.getValor(clave);
		if (actual instanceof BigDecimal) {
			// Values are rounded half up to 2 decimals: "1234.567" gives 1234.57, and "10" gives
			// 10.00.
			return new BigDecimal(texto.trim()).setScale(2, RoundingMode.HALF_UP);
		} else if (actual instanceof Integer) {
			return Integer.valueOf(texto.trim());
		} else if (actual instanceof Boolean) {
			// Only the element's presence counts; its text is not read.
			return Boolean.TRUE;
		}
		return texto;
	}

	/**
	 * @return la ruta del elemento actual dentro del Retenido ("" el propio Retenido), o null fuera de él.
	 */
	private String rutaRetenido() {
		// Fewer than three open elements cannot be inside a Retenido.
		if (this.ruta.size() < 3) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (String elemento : this.ruta) {
			// The third open element must be Retenido; the first two are not checked by name. For
			// root, Retenedor, Retenido, Discapacidad, Grado1 the result is "Discapacidad/Grado1".
			if (i == 2 && !"Retenido".equals(elemento)) {
				return null;
			}
			if (i > 2) {
				sb.append(sb.length() == 0 ? "" : "/").append(elemento);
			}
			i++;
		}
		return sb.toString();
	}

	private boolean esRetenidoALeer() {
		return this.indiceRetenedorLeido == this.indiceRetenedorALeer
				&& this.indiceRetenidoLeido == this.indiceRetenidoALeer;
	}

	/**
	 * Devuelve una lista de textos "nombre-nif" de los retenidos del retenedor leído.
	 * @return null si se ha leído con modelo.
	 */
	public ArrayList<String> getLista() {
		// Null when read with a model, since the list is built only without one, and null before
		// any Retenedor is read.
		if (this.lista == null) {
			return null;
		}
		ArrayList<String> hm = new ArrayList<String>();
		for (NombreNif nn : this.lista) {
			hm.add(nn.getNombre() + "-" + nn.getNif());
		}
		return hm;
	}
}
