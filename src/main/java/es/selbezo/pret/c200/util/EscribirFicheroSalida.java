/*
 * Writes one output XML document with StAX, reading every value from a PerceptorBean by its key.
 * Calls go startDocument, then for each retenedor startRetenedor, escribirRetenido once per
 * retenido and endRetenedor, and finally endDocument. startDocument sets the writer, stream and
 * model that later calls share, and endDocument closes the root and the file and clears them. Each
 * retenido is written by private helpers in a fixed order, and optional elements appear only when
 * their amount is non-zero, their flag is true or their count is positive. XML and I/O errors are
 * logged, not thrown.
 */
package es.selbezo.pret.c200.util;

import com.sun.xml.txw2.output.IndentingXMLStreamWriter;

import es.selbezo.pret.c200.api.bean.AscendienteBean;
import es.selbezo.pret.c200.api.bean.DescendienteBean;
import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.api.bean.PerceptorBeanTipos;
import es.selbezo.pret.c200.api.staxi.IEscribirSalida;
import es.selbezo.pret.c200.imp.bean.PerceptorBeanImpl;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.logging.Logger;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Escribe el fichero de salida del cálculo de un ejercicio (ISO-8859-1,
 * indentado: la raíz con el Sello de 13 espacios queda en la segunda línea,
 * donde lo busca ponerSello). Cada retenido repite sus datos de entrada y añade
 * los resultados del cálculo, tomados del modelo.
 * Las versiones posteriores la heredan dando su ejercicio.
 */
public class EscribirFicheroSalida implements IEscribirSalida {

	private static final long serialVersionUID = 1L;

	private static final String ISO = "ISO-8859-1";

	private static final String TOTAL = "Total";

	private static final String DISCAPACIDAD = "Discapacidad";

	private static final String MOVILIDAD_GEOGRAFICA = "MovilidadGeografica";

	private static final String ASISTENCIA = "Asistencia";

	private static final String BASE_RETENCION = "BaseRetencion";

	private static final String TIPO_RETENCION = "TipoRetencion";

	private static final String PENSIONISTA = "Pensionista";

	private static final String DESEMPLEADO = "Desempleado";

	private static final String ANIO_NACIMIENTO = "AñoNacimiento";

	/**
	 * Text form of the year, used in the root element's name and in IdDoc/Ejercicio; 2021 gives
	 * AEATRetencionesSalida2021.
	 */
	private final String ejercicio;

	private FileOutputStream os;

	private XMLStreamWriter writer = null;

	/**
	 * Set by startDocument and cleared by endDocument; every helper reads its values from it.
	 */
	private PerceptorBean modelo = null;

	/**
	 * Only endDocument sets it to true, and it does so even when closing fails and is logged.
	 */
	private boolean terminado = false;

	/**
	 * Escritor del fichero de salida del ejercicio 2020.
	 */
	public EscribirFicheroSalida() {
		this(PerceptorBeanTipos.ANIOEJ);
	}

	/**
	 * Escritor del fichero de salida de un ejercicio.
	 * @param ejercicio año del documento
	 */
	protected EscribirFicheroSalida(final int ejercicio) {
		// Subclasses pass their own year here.
		this.ejercicio = Integer.toString(ejercicio);
	}

	private Logger getLog() {
		return Logger.getLogger(PerceptorBeanImpl.class.getName());
	}

	@Override
	public boolean isTerminado() {
		return terminado;
	}

	/**
	 * Abre el fichero de salida del modelo y escribe la raíz y el IdDoc.
	 */
	@Override
	public void startDocument(final PerceptorBean bean) {
		modelo = bean;
		// Cleared first so that, if opening the file fails, no writer from an earlier document is
		// reused.
		writer = null;
		try {
			os = new FileOutputStream(bean.getFicheroSalida());
			// The same ISO encoding goes to the stream writer, which encodes the bytes, and to
			// writeStartDocument, which writes the declaration; the two must match.
			writer = new IndentingXMLStreamWriter(XMLOutputFactory.newInstance().createXMLStreamWriter(os, ISO));
			writer.writeStartDocument(ISO, "1.0");
			// The root stays open until endDocument; only IdDoc is closed in this method.
			writer.writeStartElement("AEATRetencionesSalida" + ejercicio);
			writer.writeAttribute("Sello", "             ");
			writer.writeStartElement("IdDoc");
			elemento("CodModelo", "RET");
			elemento("Ejercicio", ejercicio);
			writer.writeEndElement();
			// Flushing after each unit sends the text written so far to the file.
			writer.flush();
		} catch (XMLStreamException | FileNotFoundException e) {
			getLog().severe(e.getMessage());
		}
	}

	@Override
	public void endDocument() {
		try {
			// Closes the root element; writeEndDocument then closes any elements still open.
			writer.writeEndElement();
			writer.writeEndDocument();
			// XMLStreamWriter.close does not close the underlying stream, so os is closed
			// separately.
			writer.close();
			os.close();
		} catch (XMLStreamException | IOException e) {
			getLog().severe(e.getMessage());
		}
		// Cleared even when closing failed, so any later writing needs a fresh startDocument.
		writer = null;
		os = null;
		modelo = null;
		terminado = true;
	}

	@Override
	public void endRetenedor() {
		try {
			// Closes the Retenedor element opened by startRetenedor, so the two calls must be
			// paired.
			writer.writeEndElement();
			writer.flush();
		} catch (XMLStreamException e) {
			getLog().severe(e.getMessage());
		}
	}

	@Override
	public void startRetenedor() {
		try {
			writer.writeStartElement("Retenedor");
			// The retenedor's data come from nifret and aperet, so the model must hold that
			// retenedor when this is called.
			partida("Nif", "nifret");
			partida("ApellidosNombre", "aperet");
			writer.flush();
		} catch (XMLStreamException e) {
			getLog().severe(e.getMessage());
		}
	}

	@Override
	public void escribirRetenido() {
		try {
			// The retenido is written inside the Retenedor currently open, and the calls below fix
			// the order of its elements in the file.
			writer.writeStartElement("Retenido");
			escribirDatosPersonales();
			escribirDatosEconomicos();
			if (si("regularizacion")) {
				escribirRegularizacion();
			}
			escribirGastos();
			// When rnt is 0.00 no RdtoNeto element is written, while BaseRetencion below is
			// written even when it is 0.00.
			partidaSiNoCero("RdtoNeto", "rnt");
			partidaSiNoCero("RdtoNetoReducido", "rntredu");
			partidaSiNoCero("MinoracionPrestamo", "minopago");
			escribirMinimoPersonalFamiliar();
			escribirReduccion();
			partida(BASE_RETENCION, "base");
			partida("ImpAnualRetencionesIngresosCuenta", "importe");
			// With regularizacion true the rate comes from tiporeg; otherwise it comes from tipo.
			partida(TIPO_RETENCION, si("regularizacion") ? "tiporeg" : "tipo");
			escribirComputoDescendientes();
			escribirComputoAscendientes();
			writer.writeEndElement();
			writer.flush();
		} catch (XMLStreamException e) {
			getLog().severe(e.getMessage());
		}
	}

	private void escribirDatosPersonales() throws XMLStreamException {
		partida("Nif", "nifper");
		partida("ApellidosNombre", "apeper");
		partida(ANIO_NACIMIENTO, "anoper");
		vacioSi("ResidenciaCeutaMelilla", "resiceme");

		writer.writeStartElement("SituacionFamiliar");
		// A value matching none of the three constants leaves SituacionFamiliar empty;
		// SituacionLaboral below behaves the same way.
		int situacion = entero("situfam");
		if (situacion == PerceptorBeanTipos.SITUACION1) {
			writer.writeEmptyElement("Situacion1");
		} else if (situacion == PerceptorBeanTipos.SITUACION2) {
			writer.writeStartElement("Situacion2");
			partida("NifConyuge", "nifcon");
			writer.writeEndElement();
		} else if (situacion == PerceptorBeanTipos.SITUACION3) {
			writer.writeEmptyElement("Situacion3");
		}
		writer.writeEndElement();

		escribirDiscapacidad(entero("discaper"), si("movilper"));

		writer.writeStartElement("SituacionLaboral");
		situacion = entero("situper");
		if (situacion == PerceptorBeanTipos.ACTIVO) {
			writer.writeStartElement("TrabajadorActivo");
			// Contrato and MovilidadGeografica are written only for an active worker.
			partida("Contrato", "contrato");
			vacioSi(MOVILIDAD_GEOGRAFICA, "movil");
			writer.writeEndElement();
		} else if (situacion == PerceptorBeanTipos.PENSIONISTA) {
			writer.writeEmptyElement(PENSIONISTA);
		} else if (situacion == PerceptorBeanTipos.DESEMPLEADO) {
			writer.writeEmptyElement(DESEMPLEADO);
		} else if (situacion == PerceptorBeanTipos.OTRASSITUACIONES) {
			writer.writeEmptyElement("OtraSituacion");
		}
		writer.writeEndElement();

		// One Descendiente per list entry, in list order. The list is not null after
		// borrarPartidas, and an empty list writes nothing.
		for (DescendienteBean des : modelo.getDescendientes()) {
			writer.writeStartElement("Descendiente");
			elemento(ANIO_NACIMIENTO, des.getAnioNacimiento());
			// 0 means there is no adoption year, so AñoAdopcion is left out.
			if (des.getAnioAdopcion() != 0) {
				elemento("AñoAdopcion", des.getAnioAdopcion());
			}
			if (des.isPorEntero()) {
				writer.writeEmptyElement("ComputadoEntero");
			}
			escribirDiscapacidad(des.getDiscapacidad(), des.isMovilidadReducida());
			writer.writeEndElement();
		}
		for (AscendienteBean asc : modelo.getAscendientes()) {
			writer.writeStartElement("Ascendiente");
			elemento(ANIO_NACIMIENTO, asc.getAnioNacimiento());
			elemento("Convivencia", asc.getConvivencia());
			escribirDiscapacidad(asc.getDiscapacidad(), asc.isMovilidadReducida());
			writer.writeEndElement();
		}
	}

	private void escribirDatosEconomicos() throws XMLStreamException {
		partida("RetribAnuales", "retrib");
		// The Reducciones wrapper is written only when at least one of its two amounts is
		// non-zero, so it is never empty.
		if (noCero("irregular1") || noCero("irregular2")) {
			writer.writeStartElement("Reducciones");
			partidaSiNoCero("Irregularidad1", "irregular1");
			partidaSiNoCero("Irregularidad2", "irregular2");
			writer.writeEndElement();
		}
		partidaSiNoCero("Cotizaciones", "cotizaciones");
		partidaSiNoCero("PensionCompensatoria", "conyuge");
		partidaSiNoCero("AnualidadesHijos", "anualidades");
		vacioSi("RdtosObtenidosCeutaMelilla", "renceme");
		vacioSi("PagoPrestamosVivienda", "presviv");
	}

	private void escribirRegularizacion() throws XMLStreamException {
		writer.writeStartElement("Regularizacion");
		// Causes are numbered from 1; with causa[2] and causa[5] true this writes Causa 2 and then
		// Causa 5.
		for (int i = 1; i <= PerceptorBeanTipos.MAX_CAUSAS; i++) {
			if ((Boolean) modelo.getValor("causa", i)) {
				elemento("Causa", i);
			}
		}
		// RetribSatisfechas and TipoRetencion are always written in this block; the other amounts
		// only when they are non-zero.
		partida("RetribSatisfechas", "percibido");
		partidaSiNoCero("RetencionPracticada", "retenido");
		partidaSiNoCero("RetribAnualesIniciales", "retriba");
		partidaSiNoCero("RetencionAnualInicial", "importea");
		partidaSiNoCero(BASE_RETENCION, "basea");
		partida(TIPO_RETENCION, "tipoa");
		vacioSi("ResidenciaInicialCeutaMelilla", "rencemea");
		partidaSiNoCero("MinimoPersonalFamiliarInicial", "minperfaa");
		// Depends on the minorado flag, not on the amount, so a minopagoa of 0.00 is written when
		// minorado is true.
		if (si("minorado")) {
			partida("MinoracionPrestamosVivienda", "minopagoa");
		}
		writer.writeEndElement();
	}

	private void escribirGastos() throws XMLStreamException {
		writer.writeStartElement("Gastos");
		// OtrosGastos carries its own Total (otrosgastos), and the outer Gastos then gets the
		// overall Total (gastos).
		writer.writeStartElement("OtrosGastos");
		partida("General", "gastosgen");
		partidaSiNoCero(MOVILIDAD_GEOGRAFICA, "incregasmovil");
		partidaSiNoCero("DiscapacidadTrabajadoresActivos", "incregasdistra");
		partida(TOTAL, "otrosgastos");
		writer.writeEndElement();
		partida(TOTAL, "gastos");
		writer.writeEndElement();
	}

	private void escribirMinimoPersonalFamiliar() throws XMLStreamException {
		writer.writeStartElement("MinimoPersonalFamiliar");

		writer.writeStartElement("MinimoCtye");
		partida("General", "minper");
		partidaSiNoCero("Edad", "per65");
		partidaSiNoCero(ASISTENCIA, "per75");
		partida(TOTAL, "mincon");
		writer.writeEndElement();

		// MinimoCtye above is always written; the descendant and ascendant blocks depend on the
		// counts numdes and numas, not on their amounts.
		if (entero("numdes") > 0) {
			writer.writeStartElement("MinimoDescendientes");
			partida("General", "mindesg");
			partidaSiNoCero("CuidadoHijos", "mindes3");
			partida(TOTAL, "mindes");
			writer.writeEndElement();
		}

		if (entero("numas") > 0) {
			writer.writeStartElement("MinimoAscendientes");
			partida("Edad", "as65");
			partidaSiNoCero(ASISTENCIA, "as75");
			partida(TOTAL, "minas");
			writer.writeEndElement();
		}

		// The whole MinimoDiscapacidad block depends on mindis, and each inner part also depends
		// on its own total.
		if (noCero("mindis")) {
			writer.writeStartElement("MinimoDiscapacidad");
			if (noCero("mindisc")) {
				writer.writeStartElement("DiscapacidadCtye");
				partida(DISCAPACIDAD, "disper");
				partidaSiNoCero(ASISTENCIA, "asisper");
				partida(TOTAL, "mindisc");
				writer.writeEndElement();
			}
			if (noCero("mdisdeas")) {
				writer.writeStartElement("DiscapacidadDescAsc");
				partidaSiNoCero("DiscapacidadDesc", "disdes");
				partidaSiNoCero("AsistenciaDesc", "asisdes");
				partidaSiNoCero("DiscapacidadAsc", "disas");
				partidaSiNoCero("AsistenciaAsc", "asisas");
				partida(TOTAL, "mdisdeas");
				writer.writeEndElement();
			}
			partida(TOTAL, "mindis");
			writer.writeEndElement();
		}

		partida(TOTAL, "minperfa");
		writer.writeEndElement();
	}

	private void escribirReduccion() throws XMLStreamException {
		writer.writeStartElement("Reduccion");
		partida("RdtosTrabajo", "red20");
		partidaSiNoCero("ReduccionMas2", "hijos");
		partidaSiNoCero(PENSIONISTA, "pension");
		partidaSiNoCero(DESEMPLEADO, "desem");
		writer.writeEndElement();
	}

	private void escribirComputoDescendientes() throws XMLStreamException {
		if (modelo.getDescendientes().isEmpty()) {
			return;
		}
		writer.writeStartElement("Descendientes");
		writer.writeStartElement("ComputoDescendientes");
		// The three child counts are read from comhijo1 to comhijo3; an empty string leaves out
		// that Hijo element.
		for (int i = 1; i <= 3; i++) {
			String computo = (String) modelo.getValor("comhijo" + i);
			if (!"".equals(computo)) {
				elemento("Hijo" + i, computo);
			}
		}
		escribirComputo("CuartoySucesivos", "numdesmas3");
		// Closes ComputoDescendientes, so CuartoySucesivos sits inside it while the other counts
		// follow at the Descendientes level.
		writer.writeEndElement();
		escribirComputo("Menores3Años", "numdes3");
		escribirComputo("Resto", "numdes325");
		escribirConDiscapacidad("numdes3365", "numdesmov", "numdes65");
		writer.writeEndElement();
	}

	private void escribirComputoAscendientes() throws XMLStreamException {
		if (modelo.getAscendientes().isEmpty()) {
			return;
		}
		writer.writeStartElement("Ascendientes");
		escribirComputo("Menores75", "numas65a");
		escribirComputo("Mayores75", "numas75a");
		escribirConDiscapacidad("numas3365", "numasmov", "numas65");
		writer.writeEndElement();
	}

	/**
	 * Escribe el cómputo de descendientes o ascendientes con discapacidad.
	 * @param grado1 clave del número con discapacidad entre el 33% y el 65%
	 * @param movilidad clave del número con movilidad reducida
	 * @param grado2 clave del número con discapacidad del 65% o más
	 */
	private void escribirConDiscapacidad(final String grado1, final String movilidad, final String grado2) throws XMLStreamException {
		// With all three counts at 0, no ConDiscapacidad element is written.
		if (entero(grado1) + entero(movilidad) + entero(grado2) == 0) {
			return;
		}
		writer.writeStartElement("ConDiscapacidad");
		if (entero(grado1) > 0) {
			writer.writeStartElement("EnGrado1");
			escribirTotalPorEntero(grado1);
			// The reduced-mobility count is written only inside EnGrado1, so it is dropped when
			// the grado1 count is 0.
			escribirComputo("ConMovilidadReducida", movilidad);
			writer.writeEndElement();
		}
		escribirComputo("EnGrado2", grado2);
		writer.writeEndElement();
	}

	/**
	 * Escribe el elemento con el número (Total) y los computados por entero
	 * (clave + "en") si el número no es cero.
	 */
	private void escribirComputo(final String nombre, final String clave) throws XMLStreamException {
		if (entero(clave) > 0) {
			writer.writeStartElement(nombre);
			escribirTotalPorEntero(clave);
			writer.writeEndElement();
		}
	}

	/**
	 * Example: numdes3 = 2 and numdes3en = 1 give Total 2 and PorEntero 1; with numdes3en = 0 only
	 * Total is written.
	 */
	private void escribirTotalPorEntero(final String clave) throws XMLStreamException {
		partida(TOTAL, clave);
		if (entero(clave + "en") > 0) {
			partida("PorEntero", clave + "en");
		}
	}

	/**
	 * Escribe la discapacidad (nada si el grado es 0).
	 */
	private void escribirDiscapacidad(final int grado, final boolean movilidadReducida) throws XMLStreamException {
		// Any other grade writes nothing, and reduced mobility is shown only for the 33–65% grade.
		if (grado == PerceptorBeanTipos.ENTRE33Y65) {
			writer.writeStartElement(DISCAPACIDAD);
			if (movilidadReducida) {
				writer.writeStartElement("Grado1");
				writer.writeEmptyElement("MovilidadReducida");
				writer.writeEndElement();
			} else {
				writer.writeEmptyElement("Grado1");
			}
			writer.writeEndElement();
		} else if (grado == PerceptorBeanTipos.MAS65) {
			writer.writeStartElement(DISCAPACIDAD);
			writer.writeEmptyElement("Grado2");
			writer.writeEndElement();
		}
	}

	private void elemento(final String nombre, final Object valor) throws XMLStreamException {
		writer.writeStartElement(nombre);
		// Values are written with toString: a BigDecimal partida with scale 2 gives text such as
		// 1234.50, and an int gives its digits.
		writer.writeCharacters(valor.toString());
		writer.writeEndElement();
	}

	private void partida(final String nombre, final String clave) throws XMLStreamException {
		elemento(nombre, modelo.getValor(clave));
	}

	private void partidaSiNoCero(final String nombre, final String clave) throws XMLStreamException {
		if (noCero(clave)) {
			partida(nombre, clave);
		}
	}

	private void vacioSi(final String nombre, final String clave) throws XMLStreamException {
		if (si(clave)) {
			writer.writeEmptyElement(nombre);
		}
	}

	private boolean noCero(final String clave) {
		// compareTo ignores scale, so 0, 0.0 and 0.00 all count as zero. getValorAsBigDecimal
		// throws for keys that are not BigDecimal partidas.
		return modelo.getValorAsBigDecimal(clave).compareTo(BigDecimal.ZERO) != 0;
	}

	private boolean si(final String clave) {
		// The cast requires the key to name a boolean partida, and the result is unboxed.
		return (Boolean) modelo.getValor(clave);
	}

	private int entero(final String clave) {
		// The key must name an int partida, since the result is cast to Integer and unboxed.
		return (Integer) modelo.getValor(clave);
	}
}
