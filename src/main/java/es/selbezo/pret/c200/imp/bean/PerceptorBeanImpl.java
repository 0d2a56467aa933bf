/*
 * Holds every tax item of one perceptor as a private field whose name is its key, plus transient
 * state used while one XML file is processed. A static block collects the non-static,
 * non-transient fields into PARTIDAS, and all keyed access goes through that map. getValor and
 * setValor find the field by name with reflection, setValor converts text to the field's type, and
 * borrarPartidas resets each field by its type. Unknown keys and conversion failures are logged
 * and give null results or skipped assignments, except in getValorAsBigDecimal, which throws. The
 * transient fields have plain getters and setters, and the error list is appended to by setErr and
 * emptied by borrarErr.
 */
package es.selbezo.pret.c200.imp.bean;

import es.selbezo.pret.c200.api.bean.AscendienteBean;
import es.selbezo.pret.c200.api.bean.DescendienteBean;
import es.selbezo.pret.c200.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.api.bean.PerceptorBeanTipos;
import es.selbezo.pret.c200.api.staxi.IEscribirError;
import es.selbezo.pret.c200.api.staxi.IEscribirSalida;
import es.selbezo.pret.c200.api.staxi.ILeeRetenedor;
import es.selbezo.pret.c200.api.staxi.ILeeRetenido;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Modelo de datos del perceptor, uno para todas las versiones c200.
 * Cada partida es un campo con el nombre de su clave (así también la carga Gson
 * desde JSON). El estado del proceso de un fichero y los errores son transient:
 * ni los borra borraDatos ni se leen de JSON.
 */
public class PerceptorBeanImpl implements PerceptorBean {

	private static final long serialVersionUID = 1L;

	/** Importe cero con dos decimales. */
	private static final BigDecimal CERO = new BigDecimal("0.00");

	/** NIF del retenedor por defecto. */
	private static final String NIFDEFECTO = "00000004G";

	/** Campos de las partidas por su clave. */
	private static final Map<String, Field> PARTIDAS = new HashMap<>();

	static {
		// getDeclaredFields returns only the fields declared in this class, not inherited ones, so
		// a subclass's fields never become partidas here.
		for (Field campo : PerceptorBeanImpl.class.getDeclaredFields()) {
			int modificadores = campo.getModifiers();
			// Static fields (the constants and this map) and transient ones (file state, reader
			// and writer handles, the error list) are left out. A key such as "stax" therefore
			// fails as an unknown partida, and borrarPartidas never touches those fields.
			if (!Modifier.isStatic(modificadores) && !Modifier.isTransient(modificadores)) {
				// Keys are the exact field names, so a new non-transient field becomes a partida
				// with no other change. Field names are unique within a class, so no key is
				// overwritten.
				PARTIDAS.put(campo.getName(), campo);
			}
		}
	}

	// Datos identificativos y personales
	private String nifret, aperet, nifper, apeper, nifcon;
	private int anoper, situfam, situper, contrato, discaper;
	private boolean movilper, resiceme, movil;
	private List<DescendienteBean> descendientes, descendientesOrdenados;
	private List<AscendienteBean> ascendientes;

	// Datos económicos
	private BigDecimal retrib, irregular1, irregular2, cotizaciones, conyuge, anualidades;
	private boolean renceme, presviv;

	// Regularización
	private boolean regularizacion, rencemea, minorado;
	/**
	 * borrarPartidas sizes this MAX_CAUSAS + 1, so causes are addressed by number from 1 to
	 * MAX_CAUSAS, the range EscribirFicheroSalida reads.
	 */
	private boolean[] causa;
	private BigDecimal percibido, retenido, retriba, importea, basea, tipoa, minperfaa, minopagoa;

	// Resultados del cálculo
	private BigDecimal gastosgen, incregasmovil, incregasdistra, otrosgastos, gastos, rnt, red20, rntredu;
	private BigDecimal pension, hijos, desem, redu, base, minopago;
	private BigDecimal minper, per65, per75, mincon, mindesg, mindes3, mindes, as65, as75, minas;
	private BigDecimal disper, asisper, mindisc, disdes, asisdes, disas, asisas, mdisdeas, mindis, minperfa;
	private BigDecimal cuota1, cuota2, cuota, cuotacm, diferenciapositiva, tipo, importe, importereg, tiporeg;
	private boolean exentos, ceumeli;
	private String comhijo1, comhijo2, comhijo3;
	private int numdes, numdes3, numdes3en, numdes325, numdes325en, numdesmas3, numdesmas3en;
	private int numdes3365, numdes3365en, numdesmov, numdesmoven, numdes65, numdes65en;
	private int numas, numas65a, numas65aen, numas75a, numas75aen, numas3365, numas3365en, numasmov, numasmoven, numas65, numas65en;

	// Estado del proceso de un fichero XML
	private transient File ficheroSalida, ficheroError, ficheroSalidaCalculo;
	private transient String nombreFicheroEntrada;
	private transient int[] cuantosRetenidos;
	private transient int numeroRetenedores, numRetenidos, erroresImportacion;
	private transient boolean errorImportacion, tenemosError, comprobandoSalida;
	private transient ILeeRetenedor staxReto;
	private transient ILeeRetenido staxReti;
	private transient IEscribirSalida stax;
	private transient IEscribirError staxE;
	private transient boolean cerradaSalidaPorError, huboErroresAntes, errorValidacion, abiertoRetenedor;
	private transient int indiceRetenedor, indiceRetenido, numeroRetenedoresCalculo, numeroRetenidosCalculo;

	/**
	 * Initialised here rather than in borrarPartidas, because transient fields are not in
	 * PARTIDAS.
	 */
	private transient List<ErrorValidacionBean> err = new ArrayList<>();

	/**
	 * Perceptor con las partidas a cero y los valores por defecto.
	 */
	public PerceptorBeanImpl() {
		// Must run first: it zeroes every int, so the three defaults set next would otherwise be
		// overwritten.
		borrarPartidas();
		situfam = PerceptorBeanTipos.SITUACION3;
		situper = PerceptorBeanTipos.ACTIVO;
		contrato = PerceptorBeanTipos.GENERAL;
	}

	private Logger getLog() {
		return Logger.getLogger(PerceptorBeanImpl.class.getName());
	}

	/**
	 * Devuelve el campo de la partida.
	 * @param clave clave de la partida
	 * @return campo
	 */
	private static Field partida(final String clave) {
		// The lookup is exact and case-sensitive: "Retrib" fails where "retrib" works.
		Field campo = PARTIDAS.get(clave);
		if (campo == null) {
			throw new IllegalArgumentException("La partida " + clave + " no existe");
		}
		return campo;
	}

	/**
	 * Pone cada partida a cero según su tipo y restablece los nombres y el NIF del retenedor.
	 */
	private void borrarPartidas() {
		try {
			// Each field is reset on its own, so the HashMap's iteration order does not matter.
			for (Field campo : PARTIDAS.values()) {
				Class<?> tipoCampo = campo.getType();
				if (tipoCampo == BigDecimal.class) {
					// One shared CERO instance is enough because BigDecimal is immutable.
					campo.set(this, CERO);
				} else if (tipoCampo == int.class) {
					campo.setInt(this, 0);
				} else if (tipoCampo == boolean.class) {
					campo.setBoolean(this, false);
				} else if (tipoCampo == String.class) {
					campo.set(this, "");
				} else if (tipoCampo == List.class) {
					// Each field gets a fresh list, so descendientes and ascendientes never share
					// one. A list obtained from getDescendientes before the reset keeps its
					// elements, because the list is replaced, not cleared.
					campo.set(this, new ArrayList<>());
				} else if (tipoCampo.isArray()) {
					// causa is the only array field, so this branch always builds the boolean
					// array of causes, with every entry false.
					campo.set(this, new boolean[PerceptorBeanTipos.MAX_CAUSAS + 1]);
				}
			}
		} catch (IllegalAccessException e) {
			// The catch is outside the loop, so after a failure the fields not yet visited keep
			// their values; the defaults below are still applied.
			getLog().severe(e.getMessage());
		}
		// Runs after the loop so that these defaults replace the empty strings it set.
		nifret = NIFDEFECTO;
		aperet = PerceptorBeanTipos.NOMBREDEFECTO;
		apeper = PerceptorBeanTipos.NOMBREDEFECTO;
	}

	/**
	 * Convierte un texto al tipo del campo: importe con dos decimales (admite la
	 * coma decimal), entero o booleano ("0" es falso). Lo demás queda igual.
	 */
	private static Object convertir(final Class<?> tipoCampo, final Object valor) {
		// Non-text values pass through unchanged and Field.set unboxes them, so an Integer works
		// for an int field and a Boolean for a boolean one; String fields keep the text as it is.
		if (!(valor instanceof String) || tipoCampo == String.class) {
			return valor;
		}
		String texto = (String) valor;
		if (tipoCampo == BigDecimal.class) {
			if ("".equals(texto)) {
				return CERO;
			}
			// Examples: "1234,5" becomes 1234.5 and then 1234.50, and "7" becomes 7.00. "1,234"
			// becomes 1.234, which needs rounding, so setScale throws ArithmeticException and
			// setValor logs it without assigning.
			BigDecimal importe = new BigDecimal(texto.replace(',', '.')).setScale(2);
			// Any zero, such as "0" or "-0,00", is replaced by the shared CERO, so zeros always
			// carry scale 2.
			return importe.signum() == 0 ? CERO : importe;
		} else if (tipoCampo == int.class) {
			// Empty text gives 0; non-numeric text throws NumberFormatException, which setValor
			// logs.
			return "".equals(texto) ? 0 : Integer.valueOf(texto);
		} else if (tipoCampo == boolean.class) {
			// Only "0" is false; other text, such as "1", is true.
			return !"0".equals(texto);
		}
		return valor;
	}

	@Override
	public Object getValor(final String clave) {
		try {
			// Primitive fields come back boxed (Integer, Boolean), which is why callers cast the
			// result.
			return partida(clave).get(this);
		} catch (Exception e) {
			getLog().severe(e.getMessage());
			return null;
		}
	}

	@Override
	public BigDecimal getValorAsBigDecimal(final String clave) {
		// An unknown key makes getValor return null, which then ends in the exception below, like
		// any field that is not a BigDecimal.
		Object valor = getValor(clave);
		if (valor instanceof BigDecimal) {
			return (BigDecimal) valor;
		}
		throw new IllegalArgumentException("La partida " + clave + " no es un BigDecimal");
	}

	/**
	 * Asigna la partida convirtiendo el valor al tipo de su campo; un valor que
	 * no cabe en el campo se anota en el log y no se asigna.
	 */
	@Override
	public void setValor(final String clave, final Object valor) {
		try {
			Field campo = partida(clave);
			// Any exception from the lookup, the conversion or the assignment lands here, and the
			// field keeps its previous value.
			campo.set(this, convertir(campo.getType(), valor));
		} catch (Exception e) {
			getLog().severe("No se asigna la partida " + clave + ": " + e.getMessage());
		}
	}

	@Override
	public Object getValor(final String clave, final int i) {
		try {
			Object valor = partida(clave).get(this);
			if (valor instanceof List) {
				List<?> lista = (List<?>) valor;
				// An index outside the list gives null rather than an exception.
				return i >= 0 && i < lista.size() ? lista.get(i) : null;
			}
			// Arrays go through Array.get, which for causa yields a Boolean. An index out of
			// range, or a field that is neither list nor array, throws; the exception is logged
			// and null is returned.
			return Array.get(valor, i);
		} catch (Exception e) {
			getLog().severe(e.getMessage());
			return null;
		}
	}

	/**
	 * En una lista pone el elemento i, lo quita si el valor es null o lo añade al
	 * final si i no está en la lista; en un array de booleanos pone el elemento i.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setValor(final String clave, final Object valor, final int i) {
		try {
			Object actual = partida(clave).get(this);
			if (!(actual instanceof List)) {
				// The value's text is parsed with Boolean.valueOf, so "true" in any case gives
				// true and any other text false. A null value throws and is only logged.
				Array.set(actual, i, Boolean.valueOf(valor.toString()));
				return;
			}
			List<Object> lista = (List<Object>) actual;
			if (i < 0) {
				return;
			} else if (valor == null) {
				// Removal shifts later elements down by one; an index past the end throws
				// IndexOutOfBoundsException, which is logged.
				lista.remove(i);
			} else if (i < lista.size()) {
				lista.set(i, valor);
			} else {
				// Appends however far i is past the end: with two elements, i = 5 stores the value
				// at index 2.
				lista.add(valor);
			}
		} catch (Exception e) {
			getLog().severe(e.getMessage());
		}
	}

	@Override
	public AscendienteBean createAscendienteBean(final Integer discapacidad, final Integer convivencia, final Integer anyoNacimiento,
			final boolean movilidadReducida) {
		return new AscendienteBeanImpl(anyoNacimiento, convivencia, discapacidad, movilidadReducida);
	}

	@Override
	public DescendienteBean createDescendienteBean(final Integer discapacidad, final Integer anyoAdopcion, final boolean porEntero,
			final Integer anyoNacimiento, final boolean movilidadReducida) {
		return new DescendienteBeanImpl(anyoNacimiento, anyoAdopcion, porEntero, discapacidad, movilidadReducida);
	}

	@Override
	public AscendienteBean createAscendienteBean() {
		return new AscendienteBeanImpl(0, 0, 0, false);
	}

	@Override
	public DescendienteBean createDescendienteBean() {
		return new DescendienteBeanImpl(0, 0, false, 0, false);
	}

	/**
	 * Borra las partidas (a cero, salvo los nombres y el NIF del retenedor por
	 * defecto) y los errores; el estado del proceso se mantiene.
	 */
	@Override
	public void borraDatos() {
		borrarPartidas();
		borrarErr();
	}

	@Override
	public List<DescendienteBean> getDescendientes() {
		// Returns the live list, so callers that add or remove elements change the model directly.
		return descendientes;
	}

	@Override
	public List<AscendienteBean> getAscendientes() {
		return ascendientes;
	}

	@Override
	public void escribirDesarrollo(final String desarrollo) {
		// Logged at FINE, so it appears only when this class's logger is set to FINE or lower.
		getLog().fine(desarrollo);
	}

	@Override
	public void setErr(final ErrorValidacionBean error) {
		// Appends rather than replaces, so errors build up until borrarErr.
		err.add(error);
	}

	@Override
	public List<ErrorValidacionBean> getErr() {
		return err;
	}

	@Override
	public void borrarErr() {
		// err can be null when an instance was built without running field initialisers. It is
		// recreated here so that clear never fails.
		if (err == null) {
			err = new ArrayList<>();
		}
		err.clear();
	}

	@Override
	public File getFicheroSalida() {
		return ficheroSalida;
	}

	@Override
	public void setFicheroSalida(final File ficheroSalida) {
		this.ficheroSalida = ficheroSalida;
	}

	@Override
	public File getFicheroError() {
		return ficheroError;
	}

	@Override
	public void setFicheroError(final File ficheroError) {
		this.ficheroError = ficheroError;
	}

	@Override
	public String getNombreFicheroEntrada() {
		return nombreFicheroEntrada;
	}

	@Override
	public void setNombreFicheroEntrada(final String nombreFicheroEntrada) {
		this.nombreFicheroEntrada = nombreFicheroEntrada;
	}

	@Override
	public int[] getCuantosRetenidos() {
		return cuantosRetenidos;
	}

	@Override
	public void setCuantosRetenidos(final int[] cuantosRetenidos) {
		// The array is stored by reference, not copied, so later changes by the caller show up
		// here.
		this.cuantosRetenidos = cuantosRetenidos;
	}

	@Override
	public int getNuneroRetenedorese() {
		return numeroRetenedores;
	}

	@Override
	public void setNuneroRetenedorese(final int numeroRetenedores) {
		this.numeroRetenedores = numeroRetenedores;
	}

	@Override
	public int getNumRetenidos() {
		return numRetenidos;
	}

	@Override
	public void setNumRetenidos(final int numRetenidos) {
		this.numRetenidos = numRetenidos;
	}

	@Override
	public boolean isErrorImportacion() {
		return errorImportacion;
	}

	@Override
	public void setErrorImportacion(final boolean errorImportacion) {
		this.errorImportacion = errorImportacion;
	}

	@Override
	public boolean isTenemosError() {
		return tenemosError;
	}

	@Override
	public void setTenemosError(final boolean tenemosError) {
		this.tenemosError = tenemosError;
	}

	@Override
	public boolean isComprobandoSalida() {
		return comprobandoSalida;
	}

	@Override
	public void setComprobandoSalida(final boolean comprobandoSalida) {
		this.comprobandoSalida = comprobandoSalida;
	}

	@Override
	public int getErroresImportacion() {
		return erroresImportacion;
	}

	@Override
	public void setErroresImportacion(final int erroresImportacion) {
		this.erroresImportacion = erroresImportacion;
	}

	@Override
	public ILeeRetenedor getStaxReto() {
		return staxReto;
	}

	@Override
	public void setStaxReto(final ILeeRetenedor staxReto) {
		this.staxReto = staxReto;
	}

	@Override
	public ILeeRetenido getStaxReti() {
		return staxReti;
	}

	@Override
	public void setStaxReti(final ILeeRetenido staxReti) {
		this.staxReti = staxReti;
	}

	@Override
	public IEscribirSalida getStax() {
		return stax;
	}

	@Override
	public void setStax(final IEscribirSalida stax) {
		this.stax = stax;
	}

	@Override
	public IEscribirError getStaxE() {
		return staxE;
	}

	@Override
	public void setStaxE(final IEscribirError staxE) {
		this.staxE = staxE;
	}

	@Override
	public boolean isCerradaSalidaPorError() {
		return cerradaSalidaPorError;
	}

	@Override
	public void setCerradaSalidaPorError(final boolean cerradaSalidaPorError) {
		this.cerradaSalidaPorError = cerradaSalidaPorError;
	}

	@Override
	public boolean isHuboErroresAntes() {
		return huboErroresAntes;
	}

	@Override
	public void setHuboErroresAntes(final boolean huboErroresAntes) {
		this.huboErroresAntes = huboErroresAntes;
	}

	@Override
	public boolean isErrorValidacion() {
		return errorValidacion;
	}

	@Override
	public void setErrorValidacion(final boolean errorValidacion) {
		this.errorValidacion = errorValidacion;
	}

	@Override
	public boolean isAbiertoRetenedor() {
		return abiertoRetenedor;
	}

	@Override
	public void setAbiertoRetenedor(final boolean abiertoRetenedor) {
		this.abiertoRetenedor = abiertoRetenedor;
	}

	@Override
	public int getIndiceRetenedor() {
		return indiceRetenedor;
	}

	@Override
	public void setIndiceRetenedor(final int indiceRetenedor) {
		this.indiceRetenedor = indiceRetenedor;
	}

	@Override
	public int getIndiceRetenido() {
		return indiceRetenido;
	}

	@Override
	public void setIndiceRetenido(final int indiceRetenido) {
		this.indiceRetenido = indiceRetenido;
	}

	@Override
	public File getFicheroSalidaCalculo() {
		return ficheroSalidaCalculo;
	}

	@Override
	public void setFicheroSalidaCalculo(final File ficheroSalidaCalculo) {
		this.ficheroSalidaCalculo = ficheroSalidaCalculo;
	}

	@Override
	public int getNumeroRetenedoresCalculo() {
		return numeroRetenedoresCalculo;
	}

	@Override
	public void setNumeroRetenedoresCalculo(final int numeroRetenedoresCalculo) {
		this.numeroRetenedoresCalculo = numeroRetenedoresCalculo;
	}

	@Override
	public int getNumeroRetenidosCalculo() {
		return numeroRetenidosCalculo;
	}

	@Override
	public void setNumeroRetenidosCalculo(final int numeroRetenidosCalculo) {
		this.numeroRetenidosCalculo = numeroRetenidosCalculo;
	}
}
