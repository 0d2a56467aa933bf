package es.selbezo.pret.c200.c230.imp.srv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import es.selbezo.pret.c200.api.bean.AscendienteBean;
import es.selbezo.pret.c200.api.bean.DescendienteBean;
import es.selbezo.pret.c200.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c200.api.bean.ErrorValidacionBean.TipoErrorValidacion;
import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.api.bean.PerceptorBeanTipos;
import es.selbezo.pret.c200.c230.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c200.imp.bean.AscendienteBeanImpl;
import es.selbezo.pret.c200.imp.bean.DescendienteBeanImpl;
import es.selbezo.pret.c200.imp.bean.ErrorValidacionBeanImpl;
import es.selbezo.pret.c200.imp.bean.PerceptorBeanImpl;
import es.selbezo.pret.c200.util.ValidaNif;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Esta clase realiza el c&aacute;lculo del Modelo 230.
 *
 */
public class CalculoRetencionesSrvImpl
				implements
					CalculoRetencionesSrv {

	private static final long serialVersionUID = 1L;

	/**
	 * Suffix appended after "incompatible con la " in the messages R9034 to R9036 and R9038 to
	 * R9040, which reject earlier-period figures under causes 9 and 10.
	 */
	private static final String REGULARIZACION_CONSIGNADA = "regularizaci\u00f3n consignada.";

	/**
	 * One shared message for the three exclusivity checks. Causes 9, 10 and 11 must each be the
	 * only marked cause, and a clash raises R9032, R9037 or R9046 respectively.
	 */
	private static final String REGULARIZACION_INCOMPATIBLES_ENTRE_SI =
					"Ha seleccionado causas de regularizaci\u00f3n incompatibles entre s\u00ed.";

	/** Caracteres v&aacute;lidos en un NIF */
	public static final String VALIDOSNIF = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/**
	 * Retribution threshold for the housing-loan minoration. Retrib must be strictly below it for
	 * minopago to be 2% of retribution, and presviv at or above it raises R9028. Multiplied by
	 * CERODOS it gives the absolute minopago cap in regularizacion: 0.02 * 33007.20 = 660.144,
	 * rounded to 660.14.
	 */
	private static final BigDecimal LIMITE_33007_CON_20 = new BigDecimal("33007.20");

	/**
	 * The cuota is capped by the 0.43 limit formula in rendimientosSujetosARetencion only when
	 * retrib is at most this amount.
	 */
	private static final BigDecimal LIMITE_22000 = new BigDecimal("22000.00");

	/**
	 * Multiplier of the cuota cap: (retrib - (exemption threshold + pension + desem)) * 0.43. For
	 * retrib 20000 against threshold 14000 it gives 2580.
	 */
	private static final BigDecimal LIMITE = new BigDecimal("0.43");

	/**
	 * The 2% factor. It builds minopago from retributions and bounds minopagoa in checks R9044 and
	 * R9086.
	 */
	private static final BigDecimal CERODOS = new BigDecimal("0.02");

	/**
	 * Reduction written to "desem" when situper is 3.
	 */
	private static final BigDecimal BD1200 = new BigDecimal("1200.00");

	/**
	 * Used twice: for "pension" when situper is 2 and for "hijos" when there are more than two
	 * descendants.
	 */
	private static final BigDecimal BD600 = new BigDecimal("600.00");

	/**
	 * Serves both as the 30% ceiling of irregular1 against retrib (R90281) and as the rate of the
	 * third escala bracket.
	 */
	private static final BigDecimal BD030 = new BigDecimal("0.30");

	/**
	 * Absolute ceiling of irregular1, checked in R9026.
	 */
	private static final BigDecimal BD90000 = new BigDecimal("90000.00");

	/**
	 * Base amount of minper in minimoDelContribuyente.
	 */
	private static final BigDecimal BD5550 = new BigDecimal("5550.00");

	/**
	 * General deductible expense, and the same amount again as the mobility increase when "movil"
	 * is set.
	 */
	private static final BigDecimal BD2000 = new BigDecimal("2000.00");

	/**
	 * Extra minimum for ages over 74. It goes in full to the perceptor as per75 and is divided by
	 * convivencia for each ascendant as as75.
	 */
	private static final BigDecimal BD1400 = new BigDecimal("1400.00");

	/**
	 * Ceiling applied to mincon after minper, per65 and per75 are added.
	 */
	private static final BigDecimal BD8100 = new BigDecimal("8100.00");

	/**
	 * Disability expense increase for active workers (situper 1) with discaper 2, or with discaper
	 * 1 plus movilper.
	 */
	private static final BigDecimal BD7750 = new BigDecimal("7750.00");

	/**
	 * Disability expense increase for active workers with discaper 1 and no movilper.
	 */
	private static final BigDecimal BD3500 = new BigDecimal("3500.00");

	/**
	 * Extra minimum for age over 64 (per65). Every listed ascendant gets it divided by convivencia
	 * (as65).
	 */
	private static final BigDecimal BD1150 = new BigDecimal("1150.00");

	/**
	 * Descendant minimum for the first entry of the birth-year-sorted list, which is the oldest
	 * descendant.
	 */
	private static final BigDecimal BD2400 = new BigDecimal("2400.00");

	/**
	 * Descendant minimum for the second entry of the sorted list.
	 */
	private static final BigDecimal BD2700 = new BigDecimal("2700.00");

	/**
	 * Descendant minimum for the third entry of the sorted list.
	 */
	private static final BigDecimal BD4000 = new BigDecimal("4000.00");

	/**
	 * Descendant minimum for the fourth and every later entry of the sorted list.
	 */
	private static final BigDecimal BD4500 = new BigDecimal("4500.00");

	/**
	 * Extra minimum for each descendant born after 2020, or adopted after 2020 with an adoption
	 * year not before the birth year.
	 */
	private static final BigDecimal BD2800 = new BigDecimal("2800.00");

	/**
	 * Disability minimum for discapacidad 2. It applies to the perceptor, to descendants (times
	 * the porEntero factor) and to ascendants (divided by convivencia).
	 */
	private static final BigDecimal BD9000 = new BigDecimal("9000.00");

	/**
	 * Disability minimum for discapacidad 1, and also the assistance amount given for grade 2 or
	 * for grade 1 with reduced mobility.
	 */
	private static final BigDecimal BD3000 = new BigDecimal("3000.00");

	/**
	 * Added to minperfa before applying escala for cuota2, only when anualidades are split from
	 * the base.
	 */
	private static final BigDecimal BD1980 = new BigDecimal("1980.00");

	/**
	 * Divisor that makes cuotacm half of cuota when ceumeli holds.
	 */
	private static final BigDecimal BD2 = new BigDecimal("2.00");

	/**
	 * Maximum red20. It applies in full while rnt is at most 13115.
	 */
	private static final BigDecimal BD5565 = new BigDecimal("5565.00");

	/**
	 * Upper rnt bound at which red20 is still the full 5565.
	 */
	private static final BigDecimal BD13115 = new BigDecimal("13115.00");

	/**
	 * rnt above this gets no red20. At exactly 16825 the taper gives 5565 - 1.5 * (16825 - 13115)
	 * = 5565 - 5565 = 0, so the reduction reaches zero continuously.
	 */
	private static final BigDecimal BD16825 = new BigDecimal("16825.00");

	/**
	 * Slope of the red20 taper: each euro of rnt above 13115 removes 1.5 euros of reduction.
	 */
	private static final BigDecimal BD15 = new BigDecimal("1.5");

	/**
	 * The 0.40 share of cuota used whenever ceumeli holds, in diferenciapositiva and in the
	 * importereg formulas.
	 */
	private static final BigDecimal BD040 = new BigDecimal("0.40");

	/**
	 * Absolute cap on minopagoa in R9044. It matches the 660.14 that regularizacion derives from
	 * 2% of LIMITE_33007_CON_20.
	 */
	private static final BigDecimal BD66014 = new BigDecimal("660.14");

	/**
	 * Upper end (exclusive) of the first escala bracket.
	 */
	private static final BigDecimal BD12450 = new BigDecimal("12450.00");

	/**
	 * Rate of the first escala bracket.
	 */
	private static final BigDecimal BD019 = new BigDecimal("0.19");

	/**
	 * Upper end (exclusive) of the second escala bracket.
	 */
	private static final BigDecimal BD20200 = new BigDecimal("20200.00");

	/**
	 * Cuota accumulated at 12450: 12450 * 0.19 = 2365.50. The second bracket therefore starts
	 * exactly where the first ends.
	 */
	private static final BigDecimal BD236550 = new BigDecimal("2365.50");

	/**
	 * Rate of the second escala bracket.
	 */
	private static final BigDecimal BD024 = new BigDecimal("0.24");

	/**
	 * Upper end (exclusive) of the fourth escala bracket.
	 */
	private static final BigDecimal BD60000 = new BigDecimal("60000.00");

	/**
	 * Cuota accumulated at 35200: 4225.50 + (35200 - 20200) * 0.30 = 4225.50 + 4500 = 8725.50.
	 */
	private static final BigDecimal BD872550 = new BigDecimal("8725.50");

	/**
	 * Rate of the fifth escala bracket, from 60000 up to 300000.
	 */
	private static final BigDecimal BD045 = new BigDecimal("0.45");

	/**
	 * Cuota accumulated at 60000: 8725.50 + (60000 - 35200) * 0.37 = 8725.50 + 9176 = 17901.50.
	 */
	private static final BigDecimal BD1790150 = new BigDecimal("17901.50");

	/**
	 * Rate applied above 300000.
	 */
	private static final BigDecimal BD047 = new BigDecimal("0.47");

	/**
	 * Start of the top escala bracket.
	 */
	private static final BigDecimal BD300000 = new BigDecimal("300000.00");

	/**
	 * Cuota accumulated at 300000: 17901.50 + 240000 * 0.45 = 125901.50.
	 */
	private static final BigDecimal BD12590150 = new BigDecimal("125901.50");

	/**
	 * Upper end (exclusive) of the third escala bracket.
	 */
	private static final BigDecimal BD35200 = new BigDecimal("35200.00");

	/**
	 * Cuota accumulated at 20200: 2365.50 + (20200 - 12450) * 0.24 = 2365.50 + 1860 = 4225.50.
	 */
	private static final BigDecimal BD42255 = new BigDecimal("4225.50");

	/**
	 * Rate of the fourth escala bracket, from 35200 up to 60000.
	 */
	private static final BigDecimal BD037 = new BigDecimal("0.37");

	/**
	 * Label stored in comhijo1 to comhijo3 for a descendant that is not porEntero.
	 */
	private static final String POR_MITAD = "Por mitad";

	/**
	 * Label stored in comhijo1 to comhijo3 for a porEntero descendant.
	 */
	private static final String POR_ENTERO = "Por entero";

	/**
	 * Bean key of the copy of descendientes sorted by birth year. ordenarDescendientes fills it,
	 * and the minimum calculations read it by index.
	 */
	private static final String DESCENDIENTES_ORDENADOS = "descendientesOrdenados";

	// errores
	private static final String ERR_RETRIBA = "retriba";

	/**
	 * Each ERR_ constant is used both as the bean key read with getValor and as the field name put
	 * on the matching ErrorValidacionBean, so renaming one changes both.
	 */
	private static final String ERR_MINORADO = "minorado";

	private static final String ERR_MINOPAGOA = "minopagoa";

	private static final String ERR_TIPOA = "tipoa";

	private static final String ERR_MINPERFAA = "minperfaa";

	private static final String ERR_BASEA = "basea";

	private static final String ERR_CAUSA = "causa";

	private static final String ERR_PRESVIV = "presviv";

	private static final String ERR_DESCENDIENTES = "descendientes";

	private static final String ERR_NIFCON = "nifcon";

	private static final String ERR_ANOPER = "anoper";

	private static final String ERR_NIFPER = "nifper";

	private static final String ERR_NIFRET = "nifret";

	private static final String ERR_SITUFAM = "situfam";

	private static final String ERR_PERCIBIDO = "percibido";

	private static final String ERR_RETRIB = "retrib";

	private static final String ERR_IRREGULAR1 = "irregular1";

	/*
	 * L&iacute;mites de rendimientos exentos de retenci&oacute;n seg&uacute;n situaci&oacute;n familiar
	 * y n&uacute;mero de descendientes
	 */
	private static final BigDecimal BD17634 = new BigDecimal("17634.00");

	/**
	 * Exemption threshold for situfam 1 with exactly one descendant. BD17634 above is the largest
	 * value in this table, which lets rendimientosExentosDeRetencion skip every lookup when retrib
	 * exceeds it.
	 */
	private static final BigDecimal BD15947 = new BigDecimal("15947.00");

	/**
	 * Threshold for situfam 1 with two or more descendants. Situfam 1 with no descendant has no
	 * entry, so it is never exempt and gets no limit.
	 */
	private static final BigDecimal BD17100 = new BigDecimal("17100.00");

	/**
	 * Threshold for situfam 2 with no descendants. BD17634 serves situfam 2 with two or more.
	 */
	private static final BigDecimal BD15456 = new BigDecimal("15456.00");

	/**
	 * Threshold for situfam 2 with exactly one descendant.
	 */
	private static final BigDecimal BD16481 = new BigDecimal("16481.00");

	/**
	 * Threshold for situfam 3 with no descendants, the lowest in the table.
	 */
	private static final BigDecimal BD14000 = new BigDecimal("14000.00");

	/**
	 * Threshold for situfam 3 with exactly one descendant.
	 */
	private static final BigDecimal BD14516 = new BigDecimal("14516.00");

	/**
	 * Threshold for situfam 3 with two or more descendants.
	 */
	private static final BigDecimal BD15093 = new BigDecimal("15093.00");

	// ------------------------------------------------------------------------
	// Parte de Validación de errores
	// ------------------------------------------------------------------------
	@Override
	public boolean validar(PerceptorBean perceptorBean, boolean esFichero){

		// Holds the latest ValidaNif.checkNif result. It is reassigned for each NIF checked, and
		// the following esPersonaFisica and isOk calls refer to that latest check.
		int resul;

		// Calculo de número de descendientes	
		calculoYComputoDeDescendientes(perceptorBean);
		
		// Calculo de número de ascendientes
		calculoYComputoDeAscendientes(perceptorBean);

		// PASO PREVIO
		// Establece si se marca el booleano de regularización de los datos
		// generales del perceptor
		setRegularizacion(perceptorBean);

		// borrarErr is called only when getErr returns null. A non-null list is left as it is and
		// the setErr calls below add to it, so the final isEmpty result also counts any entries
		// already there.
		if (perceptorBean.getErr() == null){

			perceptorBean.borrarErr();
		}

		// Generación de validaciones
		ValidaNif vln = new ValidaNif();
		// The retenedor NIF goes through three exclusive checks, so at most one of R9001 to R9003
		// is recorded for it.
		String nifRet = (String) perceptorBean.getValor(ERR_NIFRET);
		// checkNif runs before the emptiness test because the R9003 branch needs both its result
		// and vln.isOk().
		resul = vln.checkNif(nifRet);
		// Emptiness is tested on the trimmed value while the character check uses the raw string.
		// "   " counts as missing, but " B1234" fails R9002 because a space is not in VALIDOSNIF.
		if ("".equals(nifRet.trim())){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9001", "No existe NIF del retenedor.", ERR_NIFRET, -1));
		}
		else if (!validaNifMayus(nifRet)){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9002", "El NIF del retenedor es incorrecto.", ERR_NIFRET, -1));
		}
		else if (resul == -1 || !vln.isOk()){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9003", "El NIF del retenedor es incorrecto.", ERR_NIFRET, -1));
		}

		// Validación del nombre del retenedor
		String nifRetenedor = (String) perceptorBean.getValor(ERR_NIFRET);
		// Name check for the retenedor. Its allowed character set depends on whether checkNif
		// classifies the NIF as a natural person.
		String nombreRetenedor = (String) perceptorBean.getValor("aperet");
		// Skipped when the NIF is blank or the name is exactly "". A name made only of spaces is
		// still checked.
		if (!"".equals(nifRetenedor.trim()) && !"".equals(nombreRetenedor)){
			resul = vln.checkNif(nifRetenedor);
			// A natural person's name must pass esAlfabeticoAEAT. Any other NIF uses the wider
			// esAlfanumericaAEAT set, which also allows digits, ';' and '/'. For example, "ABC/2"
			// is accepted only for a non-natural-person NIF.
			if ((vln.esPersonaFisica(resul, false) && !esAlfabeticoAEAT(nombreRetenedor))
				|| (!vln.esPersonaFisica(resul, false) && !esAlfanumericaAEAT(nombreRetenedor))){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9004", "Nombre del retenedor incorrecto."
					, ERR_NIFPER, -1));
			}
		}

		// The perceptor NIF must exist and belong to a natural person. That condition is tested
		// first, so a legal-entity NIF stops at R9005 and never reaches the character or checksum
		// checks.
		String nifPer = (String) perceptorBean.getValor(ERR_NIFPER);
		resul = vln.checkNif(nifPer);
		if ("".equals(nifPer.trim()) || !vln.esPersonaFisica(resul, false)){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9005",
							"NIF del perceptor obligatorio de persona f\u00edsica.", ERR_NIFPER, -1));
		}
		else if (!validaNifMayus(nifPer)){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9006",
							"NIF del perceptor obligatorio de persona f\u00edsica.", ERR_NIFPER, -1));
		}
		else if (resul == -1 || !vln.isOk()){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9007", "NIF del perceptor incorrecto.", ERR_NIFPER, -1));
		}

		// Validación del año de nacimiento del perceptor
		boolean bValidarRangoAnio = true;
		// A zero year gets a message that depends on esFichero: R9010 for on-screen entry, R9011
		// for file input.
		Integer anioPer = (Integer) perceptorBean.getValor(ERR_ANOPER);
		if (anioPer == 0){
			if (!esFichero){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9010", "A\u00f1o de nacimiento del perceptor obligatorio."
			, ERR_ANOPER, -1));
			}
			else {
				perceptorBean
								.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9011", "A\u00f1o nacimiento perceptor incorrecto."
				, ERR_ANOPER, -1));
			}
			// Con 0 habra fallado al ser menor que 1910, indicado en el R9012
			// no se ejecuta para que no salte las dos validaciones si el año viene a 0
			bValidarRangoAnio = false;
		}
		// The accepted range is 1910 to 2023 inclusive. A zero year has already been reported
		// above and skips this test, so it does not also raise R9012.
		if (bValidarRangoAnio && (anioPer < 1910 || anioPer > 2023)){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9012", "A\u00f1o nacimiento perceptor incorrecto."
				, ERR_ANOPER, -1));

		}

		// Validación Situación Familiar 
		int situFam = (Integer) perceptorBean.getValor(ERR_SITUFAM);
		// Only situations 1, 2 and 3 are valid. Later calculations branch on exactly these values.
		if (situFam < 1 || situFam > 3){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9013", "La situaci\u00f3n familiar del perceptor es obligatoria."
				, ERR_SITUFAM, -1));
		}
		// numdes is the count written by calculoYComputoDeDescendientes at the start of this
		// method. That is why the counting has to run before the checks.
		int numDes = (Integer) perceptorBean.getValor("numdes");
		// Situation 1 requires at least one descendant in the list. Exemption and limit lookups
		// for situfam 1 also have no row for zero descendants.
		if (situFam == 1 && numDes == 0){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9014", "La situaci\u00f3n familiar \"1\" exige que el "
				+ "contribuyente tenga al menos un descendiente que d\u00e9 derecho a la reducci\u00f3n de la tributaci\u00f3n conjunta para familias "
				+ "monoparentales.", ERR_SITUFAM, -1));
		}
		// The spouse NIF is checked only in situation 2. The chain stops at the first failure:
		// missing, bad characters, bad checksum, not a natural person, or equal to the perceptor
		// NIF.
		if (situFam == 2){
			String nifCon = (String) perceptorBean.getValor(ERR_NIFCON);
			resul = vln.checkNif(nifCon);
			if ("".equals(nifCon.trim())){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9015", "NIF del c\u00f3nyuge obligatorio.", ERR_NIFCON, -1));
			}
			else if (!validaNifMayus(nifCon)){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9016", "El NIF del c\u00f3nyuge es incorrecto."
					, ERR_NIFCON, -1));
			}
			else if (resul == -1 || !vln.isOk()){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9017", "El NIF del c\u00f3nyuge es incorrecto."
					, ERR_NIFCON, -1));
			}
			else if (!vln.esPersonaFisica(resul, false)){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9018", "El NIF del c\u00f3nyuge ha de ser "
					+ "de persona f\u00edsica.", ERR_NIFCON, -1));
			}
			else if (nifCon.equals(nifPer)){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9019", "El NIF del c\u00f3nyuge no "
					+ "puede ser el mismo que el del contribuyente.", ERR_NIFCON, -1));
			}
		}
		vln = null;

		// Situper must be 1 to 4. Value 2 later drives the pension reduction and value 3 the desem
		// reduction.
		int situPer = (Integer) perceptorBean.getValor("situper");
		if (situPer != 1 && situPer != 2 && situPer != 3 && situPer != 4){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9020", "Situaci\u00f3n laboral del perceptor incorrecta."
				, "situper", -1));
		}
		// The contract type is required only when situper is 1. Contract 2 and 3 later raise the
		// retention rate to minimum floors.
		int contrato = (Integer) perceptorBean.getValor("contrato");
		if (situPer == 1 && contrato != 1 && contrato != 2 && contrato != 3 && contrato != 4){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9021", "Tipo de contrato incorrecto.", "contrato", -1));
		}

		// Descendientes mayores de 24 años sin discapacidad: R9022
		List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor(ERR_DESCENDIENTES);
		// Loops over the unsorted input list so that the error index i points at the row the user
		// entered.
		int nD = descendientes.size();
		for (int i = 0; i < nD; i++){

			// Age is taken against 2023. A descendant born in 1998 is 25 and raises R9022 unless
			// discapacidad is non-zero; one born in 1999 is 24 and passes.
			int edad = 2023 - descendientes.get(i).getAnioNacimiento();
			if (edad > 24 && descendientes.get(i).getDiscapacidad() == 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9022", "Descendientes mayores de 25 a\u00f1os sin"
					+ " discapacidad no dan derecho a m\u00ednimo.", ERR_DESCENDIENTES, i));
			}
			// An anioAdopcion of 0 means no adoption and skips the check. Otherwise a birth year
			// later than the adoption year is rejected.
			if (descendientes.get(i).getAnioAdopcion() != 0
							&& descendientes.get(i).getAnioNacimiento() > descendientes.get(i).getAnioAdopcion()){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9024", "El a\u00f1o de adopci\u00f3n debe ser igual o"
					+ " mayor al a\u00f1o de nacimiento.", ERR_DESCENDIENTES, i));
			}
		}
		descendientes = null;

		// Si ascendiente es menor de 65 años sin discapacidad: R9023							
		List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");

		// Ascendants are also reported by list index. A 1959 birth gives age 64, which raises
		// R9023 without disability; 1958 gives 65 and passes.
		int nA = ascendientes.size();
		for (int i = 0; i < nA; i++){
			int edad = 2023 - ascendientes.get(i).getAnioNacimiento();
			if (edad < 65 && ascendientes.get(i).getDiscapacidad() == 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9023", "Ascendientes menores de 65 a\u00f1os sin "
					+ "discapacidad no dan derecho a m\u00ednimo.", "ascendientes", i));
			}
		}
		ascendientes = null;

		// Retribuciones totales						
		BigDecimal retrib = perceptorBean.getValorAsBigDecimal(ERR_RETRIB);
		// Zero retribution is rejected. Later steps divide by retrib (tipo, importereg), so a
		// valid calculation needs it non-zero.
		if ((retrib.compareTo(BigDecimal.ZERO) == 0)){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9025", "Las retribuciones totales son obligatorias."
				, ERR_RETRIB, -1));
		}

		// Irregular							
		BigDecimal irregular1 = perceptorBean.getValorAsBigDecimal(ERR_IRREGULAR1);
		// Absolute ceiling on irregular1. The relative 30% ceiling follows as a separate check, so
		// both errors can appear together.
		if (irregular1.compareTo(BD90000) > 0){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9026"
				, "La cuant\u00eda m\u00e1xima de la reducci\u00f3n (art.\u00BA 18.2 LIRPF) no puede superar el importe de 90.000 euros."
				, ERR_IRREGULAR1, -1));
		}
		// For example, retrib 100000 allows irregular1 up to 30000. A value of 31000 raises
		// R90281, while 95000 with retrib 400000 raises only R9026.
		if (irregular1.compareTo(retrib.multiply(BD030)) > 0){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R90281", "La cuant\u00eda m\u00e1xima de la reducci\u00f3n"
				+ " (art.18.2 LIRPF) no puede superar con car\u00e1cter general, el 30% de las retribuciones totales.", ERR_IRREGULAR1, -1));
		}
		// Los pagos por préstamos de vivienda solo se admiten con retribuciones inferiores a 33.007,20 euros
		Boolean presviv = (Boolean) perceptorBean.getValor("presviv");
		// The loan flag is accepted only below 33007.20. Exactly 33007.20 already fails, which
		// matches the strict "< LIMITE" used when minopago is computed.
		if (presviv && retrib.compareTo(LIMITE_33007_CON_20) >= 0){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9028",
				"Las retribuciones totales anuales consignadas no son inferiores a 33.007,20 euros, por lo que en la pantalla de datos econ\u00f3micos"
								+ " deber\u00e1 desactivarse la casilla relativa a los pagos por pr\u00e9stamos destinados a la adquisici\u00f3n"
								+ " o rehabilitaci\u00f3n de la vivienda habitual del perceptor.", "presviv", -1));
		}

		// Menu de regularización							
		boolean regularizacion = (Boolean) perceptorBean.getValor("regularizacion");
		// Se obtienen todos a la vez por si se hacen comprobaciones
		BigDecimal tipoa = perceptorBean.getValorAsBigDecimal(ERR_TIPOA);
		// All previous-period values are read up front, because several of the cause branches
		// below test the same fields.
		BigDecimal minperfaa = perceptorBean.getValorAsBigDecimal(ERR_MINPERFAA);
		BigDecimal basea = perceptorBean.getValorAsBigDecimal(ERR_BASEA);
		boolean[] causa = (boolean[]) perceptorBean.getValor(ERR_CAUSA);
		boolean minorado = (Boolean) perceptorBean.getValor(ERR_MINORADO);
		BigDecimal minopagoa = perceptorBean.getValorAsBigDecimal(ERR_MINOPAGOA);
		BigDecimal percibido = perceptorBean.getValorAsBigDecimal(ERR_PERCIBIDO);
		BigDecimal retriba = perceptorBean.getValorAsBigDecimal(ERR_RETRIBA);
		// importea is the retention amount fixed before the regularization. The calculation later
		// compares it against the new importe.
		BigDecimal importea = perceptorBean.getValorAsBigDecimal("importea");

		// resiceme, rencemea and renceme are the residence and income flags that the cause 6 to 8
		// checks test for consistency below.
		boolean resiceme = (Boolean) perceptorBean.getValor("resiceme");
		boolean rencemea = (Boolean) perceptorBean.getValor("rencemea");
		boolean renceme = (Boolean) perceptorBean.getValor("renceme");

		// regularizacion was derived from the causa flags by setRegularizacion at the start. Index
		// 0 of causa is never read, and causes run from 1 to 11.
		if (regularizacion){
			// Causa 9. Pagos por préstamos para la vivienda habitual
			if (causa[9]){
				// Ninguna opción más está marcada
				for (int i = 1; i <= 11; i++){
					// The loop records one error and stops at the first other marked cause, so
					// several conflicts still produce a single R9032.
					if ((causa[i]) && (i != 9)){
						perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9032", REGULARIZACION_INCOMPATIBLES_ENTRE_SI
							, ERR_CAUSA, 9));
						break;
					}
				}
				// Si no se ha comunicado que se hagan pagos por préstamo viv. habitual.
				if (!presviv){
					// Cause 9 requires presviv, because regularizacion builds its minopago for
					// cause 9 only when presviv is set.
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9033",
						"Si el perceptor no comunica que efect\u00faa pagos por pr\u00e9stamos, la causa de regularizaci\u00f3n no puede"
												+ " ser la realizaci\u00f3n de pagos por pr\u00e9stamos destinados para la adquisici\u00f3n de la vivienda habitual.", "presviv", -1));
				}
				// Base anterior debe ser 0
				if (basea.compareTo(BigDecimal.ZERO) > 0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9034",
						"Base para calcular el tipo de retenci\u00f3n determinada antes de la regularizaci\u00f3n incompatible con la "
												+ REGULARIZACION_CONSIGNADA, ERR_BASEA, -1));
				}
				// mínimo personal y familiar anterior debe ser 0
				if (minperfaa.compareTo(BigDecimal.ZERO) > 0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9035",
						"M\u00ednimo personal y familiar determinado antes de la regularizaci\u00f3n incompatible "
												+ "con la " + REGULARIZACION_CONSIGNADA, ERR_MINPERFAA, -1));
				}
				// tipo anterior debe ser 0
				if (tipoa.compareTo(BigDecimal.ZERO) > 0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9036",
						"Tipo de retenci\u00f3n aplicado con anterioridad a la regularizaci\u00f3n incompatible "
												+ "con la " + REGULARIZACION_CONSIGNADA, ERR_TIPOA, -1));
				}
			}
			// Causa 10. Improcedencia de la reducción por pagos de préstamos
			if (causa[10]){
				// Ninguna opción más está marcada
				for (int i = 1; i <= 11; i++){
					// Cause 10 repeats the exclusivity and zero-previous-figures rules of cause 9
					// with its own error codes.
					if ((causa[i]) && (i != 10)){
						perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9037"
							, REGULARIZACION_INCOMPATIBLES_ENTRE_SI, ERR_CAUSA, 10));
						break;
					}
				}
				// basea debe ser cero
				if (basea.compareTo(BigDecimal.ZERO) > 0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9038",
						"Base para calcular el tipo de retenci\u00f3n determinada antes de la regularizaci\u00f3n incompatible con la "
												+ REGULARIZACION_CONSIGNADA, ERR_BASEA, -1));
				}
				// minperfaa debe ser cero
				if (minperfaa.compareTo(BigDecimal.ZERO) > 0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9039",
						"M\u00ednimo personal y familiar determinado antes de la regularizaci\u00f3n incompatible con la "
												+ REGULARIZACION_CONSIGNADA, ERR_MINPERFAA, -1));
				}
				// tipoa debe ser cero
				if (tipoa.compareTo(BigDecimal.ZERO) > 0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9040",
						"Tipo de retenci\u00f3n aplicado con anterioridad a la regularizaci\u00f3n incompatible con la "
												+ REGULARIZACION_CONSIGNADA, ERR_TIPOA, -1));
				}
				// Incompatible con pagos por préstamos comunicados por el perceptor
				if (presviv && (retrib.compareTo(LIMITE_33007_CON_20) < 0)){
					// Reached only with presviv and retrib under the limit. At or above the limit
					// the general R9028 has already reported presviv, and R9081 below covers cause
					// 10 with presviv in every case.
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9041",
						"Si el perceptor ha comunicado que efect\u00faa pagos para el pr\u00e9stamo de su vivienda la causa de regularizaci\u00f3n no"
												+ " puede ser la improcedencia de reducci\u00f3n del tipo de retenci\u00f3n por pagos de pr\u00e9stamos destinados "
												+ "a la adquisici\u00f3n o rehabilitaci\u00f3n de su vivienda habitual.", ERR_PRESVIV, -1));
				}
			}
			// Minorado exige importe de la minoración anterior
			if (minorado && (minopagoa.compareTo(BigDecimal.ZERO) == 0)){
				// A marked minorado needs a non-zero previous minoration. regularizacion adds to
				// or subtracts from minopagoa when minorado is set.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9042",
					"Debe consignar el importe de la minoraci\u00f3n por pagos de pr\u00e9stamos para vivienda antes de la regularizaci\u00f3n."
												, ERR_MINOPAGOA, -1));
			}
			// Minopagoa.Se comprueban que está entre 0 y el tope si el check está marcado
			if (minorado && (minopagoa.compareTo(BD66014) > 0 || minopagoa.compareTo(retriba.multiply(CERODOS).setScale(2, BigDecimal.ROUND_DOWN)) > 0)){
				// The cap is the smaller of 660.14 and 2% of retriba truncated to cents. For
				// retriba 20000 it is 400.00, so a minopagoa of 450 raises R9044.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9044",
					"El importe de la minoraci\u00f3n por pagos de pr\u00e9stamos para vivienda determinado antes de la regularizaci\u00f3n"
									+ " no puede superar el 2 por 100 de las retribuciones totales anuales determinadas antes de la regularizaci\u00f3n"
									+ " ni tampoco ser mayor de 660,14 euros.", ERR_MINORADO, -1));
			}

			// Pagos por préstamos comunicados sin minoración anterior: la causa debe ser la 9
			if (!causa[9] && !causa[11] && presviv && !minorado){
				// Fires when presviv is set, nothing was minorated before and the cause is neither
				// 9 nor 11. In that case the new loan payments would have no branch in
				// regularizacion that builds minopago.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9045",
					"Si el perceptor ha comunicado que realiza pagos para el pr\u00e9stamo de su vivienda y antes de la regularizaci\u00f3n"
									+ " no se aplic\u00f3 minoraci\u00f3n por dicho concepto por pagos, la causa de regularizaci\u00f3n debe ser"
									+ " \"El perceptor ha comunicado que realiza pagos por pr\u00e9stamos destinados a la adquisici\u00f3n o rehabilitaci\u00f3n"
									+ " de su vivienda habitual\".", ERR_MINORADO, -1));
			}

			// Restantes causas.
			if (causa[11]){
				// Ninguna opción más está marcada
				for (int i = 1; i <= 11; i++){
					// Cause 11 must stand alone, and all the previous-period figures checked next
					// must be zero or false.
					if ((causa[i]) && (i != 11)){
						perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9046"
						, REGULARIZACION_INCOMPATIBLES_ENTRE_SI, ERR_CAUSA, 11));
						break;
					}
				}
				
				// Importea debe ser 0
				if (importea.compareTo(BigDecimal.ZERO) > 0){
					// Positive importea is rejected under cause 11. R9050 further down uses != 0,
					// so a negative minopagoa is caught there as well.
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9051",
						"Retenciones totales anuales determinadas antes de la regularizaci\u00f3n incompatible con Otras causas de regularizaci\u00f3n."
											, "causa", 11));
				}
				
				// basea debe ser 0
				if (basea.compareTo(BigDecimal.ZERO) > 0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9053",
						"Base para calcular el tipo de retenci\u00f3n determinada antes de la regularizaci\u00f3n incompatible con Otras causas de regularizaci\u00f3n."
						, "causa", 11));
				}
				
				// minperfaa debe ser 0
				if (minperfaa.compareTo(BigDecimal.ZERO) > 0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9054",
						"M\u00ednimo personal y familiar determinado antes de la regularizaci\u00f3n incompatible con Otras causas de regularizaci\u00f3n."
						, "causa", 11));
				}
				
				// tipoa debe ser 0
				if (tipoa.compareTo(BigDecimal.ZERO) > 0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9055",
						"Tipo de retenci\u00f3n aplicado con anterioridad a la regularizaci\u00f3n incompatible con Otras causas de regularizaci\u00f3n."
						, "causa", 11));
				}
				
				// retribuciones anuales deben ser 0
				if (retriba.compareTo(BigDecimal.ZERO) > 0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9047",
						"Retribuciones anuales consideradas con anterioridad a la regularizaci\u00f3n incompatible con Otras "
											+ "causas de regularizaci\u00f3n.", "causa", 11));
				}
				
				// Rendimientos anteriores en Ceuta o Melilla
				if (rencemea){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9048",
						"Los rendimientos anteriores a la regularizaci\u00f3n fueron obtenidos en Ceuta o Melilla o La Palma incompatible con Otras"
											+ " causas de regularizaci\u00f3n.", "causa", 11));
				}
				
				// Minoración aplicada antes de la regularización
				if (minorado){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9049",
						"En alg\u00fan momento antes de la regularizaci\u00f3n se aplic\u00f3 minoraci\u00f3n por pagos de pr\u00e9stamos "
												+ "para vivienda es incompatible con otras causas de regularizaci\u00f3n.", "causa", 11));
				}
				
				// Importe de la minoración anterior
				if (minopagoa.compareTo(BigDecimal.ZERO) != 0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9050",
						"Importe de la minoraci\u00f3n por pagos de pr\u00e9stamos para vivienda determinado antes de la regularizaci\u00f3n"
												+ " es incompatible con otras causas de regularizaci\u00f3n.", "causa", 11));
				}
			}
			else if (!causa[11]){
				// Retribuciones deben ser mayor o igual que el importe percibido
				if (retriba.compareTo(percibido) < 0){
					// Reached whenever cause 11 is not marked. The previous retribution must then
					// be present and at least the amount already paid: retriba 15000 with
					// percibido 16000 raises R9056.
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9056",
						"Las Retribuciones ya satisfechas con anterioridad a la regularizaci\u00f3n no pueden ser superiores a las"
											+ " Retribuciones anuales consideradas con anterioridad.", ERR_RETRIBA, -1));
				}
				// retribuciones debe ser mayor que 0
				if (retriba.compareTo(BigDecimal.ZERO) == 0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9057",
						"Las retribuciones anuales consideradas con anterioridad a la regularizaci\u00f3n son obligatorias."
											, ERR_RETRIBA, -1));
				}
				// minperfaa debe ser mayor que 0
				if ((!causa[9] && !causa[10]) && (minperfaa.compareTo(BigDecimal.ZERO) == 0)){
					// The previous minimum is required except under causes 9 and 10, which instead
					// require it to be zero.
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9058",
						"M\u00ednimo personal y familiar determinado antes de la regularizaci\u00f3n es obligatorio.", "minperfaa", -1));
				}
			}
			// Si es igual a cero
			if (percibido.compareTo(BigDecimal.ZERO) == 0){
				// A missing paid amount gets a message that depends on the source: R9059 for
				// screen entry, R9060 for file input.
				if (!esFichero){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9059",
						"Las retribuciones ya satisfechas con anterioridad a la regularizaci\u00f3n son obligatorias."
												, ERR_PERCIBIDO, -1));
				}
				else {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9060"
					, "Falta contenido en Retribuciones ya satisfechas.", ERR_PERCIBIDO, -1));
				}
			}
			// Retrib must exceed percibido strictly. regularizacion divides by retrib - percibido
			// to get tiporeg, so equal values would leave a zero divisor.
			if (retrib.compareTo(percibido) <= 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9061",
					"Las Retribuciones totales consignadas en Datos econ\u00f3micos (importes anuales) no pueden ser inferiores o iguales a las "
									+ "Retribuciones ya satisfechas con anterioridad a la regularizaci\u00f3n.", ERR_RETRIB, -1));
			}
			// Ninguna causa marcada
			int i = 1;
			// Scans from index 1 for the first marked cause. Reaching causa.length means none is
			// marked.
			while ((i < causa.length) && !causa[i]){
				i++;
			}
			if (i == causa.length){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9062",
					"No ha seleccionado ninguna causa de regularizaci\u00f3n.", ERR_CAUSA, -1));
			}

			//  Preguntas causas
			//  Opc 3: <conyuge>
			if (causa[3]  && (perceptorBean.getValorAsBigDecimal("conyuge").compareTo(BigDecimal.ZERO) == 0)){
				// Cause 3 needs a non-zero "conyuge" amount, which
				// baseParaCalcularElTipoDeretencion later adds to redu.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9063",
					"No ha consignado el importe de la Pensi\u00f3n compensatoria a favor del c\u00f3nyuge.", "conyuge", -1));
			}
			// Opc 4: <anualidades>
			if (causa[4]  && (perceptorBean.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO) == 0)){
				// Cause 4 needs a non-zero "anualidades" amount, which
				// rendimientosSujetosARetencion later splits off the base.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9064",
					"No ha consignado el importe de las Anualidades por alimentos a favor de hijos.", "anualidades", -1));
			}
			// Opc 5: <situfam> Si se selecciona la causa 5 la situación familiar debe ser 3
			if (causa[5] && situFam != 3){
				// Cause 5 is only valid with situfam 3 as the current situation.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9065",
					"Si selecciona como causa de regularizaci\u00f3n el cambio de la situaci\u00f3n familiar '2' a la situaci\u00f3n familiar '3'"
										+ ", s\u00f3lo puede seleccionar situaci\u00f3n familiar '3'.", ERR_SITUFAM, -1));
			}
			// Opc 6-8: incompatibles
			if ((causa[6] && causa[7]) || (causa[6] && causa[8]) || (causa[7] && causa[8])){
				// Causes 6, 7 and 8 are mutually exclusive. Any pair raises one R9066.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9066",
					"Ha seleccionado dos causas de regularizaci\u00f3n incompatibles entre s\u00ed.", "causa", -1));
			}
			// Opc 6, 7, 8: comprobar causas de la residencia del contribuyente y los rendimientos percibidos
			if (resiceme && causa[6]){
				// Reside en Ceuta/Melilla: no puede ser la causa 6 (dejar de residir en Ceuta/Melilla)
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9068",
					"Si el contribuyente tiene su residencia habitual y efectiva en Ceuta o Melilla o La Palma, la causa de regularizaci\u00f3n"
									+ " no puede ser la p\u00e9rdida de la residencia habitual y efectiva en Ceuta o Melilla o La Palma.", "causa", 6));
			}
			// The residence and income flags must agree with the chosen cause. Cause 6 needs no
			// current residence and earlier income there, cause 7 needs current residence, and
			// cause 8 needs current residence, earlier income there and no current income there.
			// These are the conditions under which regularizacion picks the matching importereg
			// formula.
			if (!resiceme && causa[7]){
				// No reside en Ceuta/Melilla: no puede ser la causa 7 (pasar a residir en Ceuta/Melilla)
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9069",
					"Si el contribuyente no tiene su residencia habitual y efectiva en Ceuta o Melilla o La Palma, la causa de regularizaci\u00f3n"
									+ " no puede ser la adquisici\u00f3n de la residencia habitual y efectiva en Ceuta o Melilla o La Palma.", "causa", 7));
			}
			if (!resiceme && causa[8]){
				// No reside en Ceuta/Melilla: no puede ser la causa 8 (empezar a trabajar fuera residiendo allí)
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9070",
					"Si el contribuyente no tiene su residencia habitual y efectiva en Ceuta o Melilla o La Palma, la causa de regularizaci\u00f3n"
									+ " no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla o La Palma por residentes en Ceuta o Melilla o La Palma."
						, "resiceme", -1));
			}
			if (renceme && causa[8]){
				// Los rendimientos se obtienen en Ceuta/Melilla: no puede ser la causa 8
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9071", "Si el contribuyente obtiene rendimientos en Ceuta o Melilla o La Palma"
				+ ", la causa de Regularizaci\u00f3n no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla o La Palma.", "causa", 8));
			}
			if (!rencemea && causa[6]){
				// No obtenía rendimientos anteriores en Ceuta/Melilla: no puede ser la causa 6
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9072", "Si el contribuyente no obten\u00eda rendimientos en Ceuta o Melilla o La Palma"
				+ " con anterioridad a la regularizaci\u00f3n, no podr\u00e1 seleccionar como causa de regularizaci\u00f3n la p\u00e9rdida de la residencia habitual y efectiva en Ceuta o Melilla o La Palma.", "causa", 6));
			}
			if (!rencemea && causa[8]){
				// No obtenía rendimientos anteriores en Ceuta/Melilla: no puede ser la causa 8
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9073", "Si el contribuyente no obten\u00eda rendimientos en Ceuta o Melilla o La Palma"
				+ " con anterioridad a la regularizaci\u00f3n, la causa de \u00e9sta no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla o"
								+ " La Palma.", "causa", 8));
			}
			// Opc 9 y 10: incompatible con variaciones de retribuciones a lo largo del año
			if (retrib.compareTo(retriba) > 0 && (causa[9] || causa[10])){
				// Causes 9 and 10 assume unchanged retribution. A rise (R9079) or a fall (R9080)
				// of retrib against retriba is rejected, and the error is pinned to cause 9 in
				// both cases.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9079",
					"La causa de regularizaci\u00f3n consignada es incompatible con el aumento del importe de las retribuciones totales"
									+ " anuales. En consecuencia, deber\u00e1n efectuarse dos regularizaciones sucesivas: la primera, por "
									+ "la causa consignada, sin considerar el aumento de retribuciones, y la segunda, por la causa de regularizaci\u00f3n"
									+ " correspondiente a dicho aumento.", "causa", 9));
			}
			if (retrib.compareTo(retriba) < 0 && (causa[9] || causa[10])){
				
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9080"
					, "La causa de regularizaci\u00f3n consignada es incompatible con la disminuci\u00f3n del importe de las retribuciones"
									+ " totales anuales. En consecuencia, deber\u00e1n efectuarse dos regularizaciones sucesivas: la primera, por la"
									+ " causa de regularizaci\u00f3n correspondiente a la disminuci\u00f3n de retribuciones, y la segunda, por la "
									+ "causa de regularizaci\u00f3n consignada.", "causa", 9));
			}
			// Opc 10: Incompatible con presviv: 
			if (causa[10] && presviv){
				// Cause 10 cannot be combined with presviv, whatever the retribution amount.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9081",
					"La causa de regularizaci\u00f3n consignada es incompatible con la activaci\u00f3n de la casilla de la pantalla de Datos"
									+ " Econ\u00f3micos relativa a los pagos por pr\u00e9stamos destinados a la vivienda habitual del"
									+ " perceptor. En consecuencia, deber\u00e1 desactivarse dicha casilla.", ERR_PRESVIV, -1));
			}
			// Opc 10: exige minorado o el importe de la minoración anterior
			if (causa[10] && (minopagoa.compareTo(BigDecimal.ZERO) == 0) && !minorado){
				// Cause 10 subtracts from a previous minoration in regularizacion. It therefore
				// needs minorado set or a non-zero minopagoa.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9082",
					"Si la causa de regularizaci\u00f3n es la 10 debe indicar, que en alg\u00fan momento se aplic\u00f3"
									+ " la minoraci\u00f3n por pagos y consignar el importe de la misma anteriormente determinado.", ERR_MINOPAGOA, -1));
			}
			// El importe de la minoración anterior no puede superar el 2% de las retribuciones ya satisfechas
			if (!causa[10] && !presviv && (minopagoa.compareTo(CERODOS.multiply(percibido)) > 0)){
				// Except under cause 10 or with presviv, minopagoa may not exceed 2% of percibido,
				// without truncation. With percibido 10000 the bound is 200, so 200.01 raises
				// R9086.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9086",
					"El importe de la minoraci\u00f3n por pagos de pr\u00e9stamos para vivienda determinado antes de la regularizaci\u00f3n"
									+ " no puede superar el 2 por 100 de las retribuciones ya satisfechas con anterioridad a la regularizaci\u00f3n."
									, ERR_MINOPAGOA, -1));
			}

		}
		// Fin Regularizacion
		// Si regularizacion vale false
		else if (!regularizacion){
			// Without regularization every previous-period field must be empty. Each populated one
			// raises its own error, so several may be reported at once.
			if (percibido.compareTo(BigDecimal.ZERO) > 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9087",
					"Retribuciones ya satisfechas con anterioridad a la regularizaci\u00f3n incompatible con Regularizaci\u00f3n no cumplimentada."
									, ERR_PERCIBIDO, -1));
			}
			// Retenido mayor que 0
			if ((perceptorBean.getValorAsBigDecimal("retenido").compareTo(BigDecimal.ZERO) > 0)){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9088",
					"Retenciones e ingresos a cuenta ya practicados incompatible con Regularizaci\u00f3n no cumplimentada.", "retenido", -1));
			}
			// retribuciones mayor que 0
			if (retriba.compareTo(BigDecimal.ZERO) > 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9089",
					"Retribuciones anuales consideradas con anterioridad a la regularizaci\u00f3n incompatible con Regularizaci\u00f3n no"
									+ " cumplimentada.", ERR_RETRIBA, -1));
			}
			// importea igual a 0
			if (importea.compareTo(BigDecimal.ZERO) > 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9090",
					"Retenciones totales anuales determinadas antes de la regularizaci\u00f3n incompatible con Regularizaci\u00f3n"
									+ " no cumplimentada.", "importea", -1));
			}
			// Rendimientos anteriores obtenidos en Ceuta o Melilla
			if (rencemea){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9077",
					"Los rendimientos anteriores a la regularizaci\u00f3n fueron obtenidos en Ceuta o Melilla o La Palma incompatible con "
										+ "Regularizaci\u00f3n no cumplimentada.", "causa", -1));
			}

			// basea igual a 0
			if (basea.compareTo(BigDecimal.ZERO) > 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9091",
					"Base para calcular el tipo de retenci\u00f3n determinada antes de la regularizaci\u00f3n incompatible con Regularizaci\u00f3n"
									+ " no cumplimentada.", ERR_BASEA, -1));
			}
			if (minperfaa.compareTo(BigDecimal.ZERO) > 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9092",
					"M\u00ednimo personal y familiar determinado antes de la regularizaci\u00f3n incompatible con Regularizaci\u00f3n no"
									+ " cumplimentada.", ERR_MINPERFAA, -1));
			}
			// tipo anterior igual a 0
			if (tipoa.compareTo(BigDecimal.ZERO) > 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9093",
					"Tipo de retenci\u00f3n aplicado con anterioridad a la regularizaci\u00f3n incompatible con Regularizaci\u00f3n no"
									+ " cumplimentada.", ERR_TIPOA, -1));
			}
			// Minorado anterior
			if (minorado){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9075",
					"Minoraci\u00f3n por pagos de pr\u00e9stamos para vivienda antes de la regularizaci\u00f3n incompatible con Regularizaci\u00f3n"
									+ " no cumplimentada.", ERR_MINORADO, -1));
			}
			// Importe de pagos anteriores
			if (minopagoa.compareTo(BigDecimal.ZERO) != 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9076",
					"Importe de la minoraci\u00f3n por pagos de pr\u00e9stamos para vivienda antes de la regularizaci\u00f3n incompatible con"
									+ " Regularizaci\u00f3n no cumplimentada.", "minopago", -1));
			}

			int i = 1; // Si Regularizacion no esta seleccionado, ninguna causa debe estar seleccionada
			while ((i <= causa.length) && causa[i]){
				i++;
			}
			if (i == causa.length){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9078",
					"Si no hay Regularizaci\u00f3n no puede seleccionar ninguna causa de Regularizaci\u00f3n.", ERR_CAUSA, -1));
			}
		}
		// True only if the bean's error list ends up empty. No check stops early, so one call can
		// report many errors.
		return (perceptorBean.getErr().isEmpty());
	}

	// ---------------------------------------------------
	// ---------------------------------------------------
	// Parte de Cálculo
	// ---------------------------------------------------
	// ---------------------------------------------------
	@Override
	public void calcular(PerceptorBean perceptorBean){

		// CÁLCULO
		calculosGastosDeducibles(perceptorBean);

		// RENDIMIENTO NETO DEL TRABAJO
		rendimientoNetoTrabajo(perceptorBean);

		// REDUCCIÓN POR OBTENCIÓN DE RENDIMIENTOS DEL TRABAJO
		reduccionPorObtencionDeRendimientosDelTrabajo(perceptorBean);

		// RENDIMIENTO NETO REDUCIDO
		rendimientoNetoReducido(perceptorBean);

		// reduccionPensionistaDeLaSSOClasesPasivas
		reduccionPensionistaDeLaSSOClasesPasivas(perceptorBean);

		// reduccionMasDe2Descendientes
		reduccionMasDe2Descendientes(perceptorBean);

		// reduccionPorSerDesempleado
		reduccionPorSerDesempleado(perceptorBean);

		// minimoPersonalYFamiliar
		minimoPersonalYFamiliar(perceptorBean);

		// BASE PARA CALCULAR EL TIPO DE RETENCION
		baseParaCalcularElTipoDeretencion(perceptorBean);

		// CUOTA DE RETENCION
		cuotaDeRetencion(perceptorBean);

		// TIPO PREVIO
		tipoPrevioRetencion(perceptorBean);

		// APLICACIÓN DE LA REDUCCIÓN POR PAGOS DE PRESTAMOS
		aplicacionReduccionPagoPrestamos(perceptorBean);

		// TIPO DE RETENCION APLICABLE
		tipoDeRetencionAplicable(perceptorBean);

		// IMPORTE ANUAL DE RETENCIONES E INGRESOS A CUENTA
		importeAnualRetencionesIngresosACuenta(perceptorBean);

		// Regularización
		if ((Boolean) perceptorBean.getValor("regularizacion")){
			// Regularization runs last because it reads cuota, base, minperfa and the inputs the
			// earlier steps left. It replaces the importe that
			// importeAnualRetencionesIngresosACuenta has just written.
			regularizacion(perceptorBean);
		}
	}

	// -------------------------------------------------
	// MODULO DE REGULARIZACION
	// -------------------------------------------------
	private void regularizacion(PerceptorBean perceptorBean){

		// The same causa flags that validar checked. The branches below pick one formula set from
		// them.
		boolean[] causa = (boolean[]) perceptorBean.getValor("causa");

		// Parte importereg
		Boolean rencemea = (Boolean) perceptorBean.getValor("rencemea");
		Boolean resiceme = (Boolean) perceptorBean.getValor("resiceme");
		Boolean renceme = (Boolean) perceptorBean.getValor("renceme");
		Boolean ceumeli = (Boolean) perceptorBean.getValor("ceumeli");
		// Retrib, retriba and percibido are reused through the whole method. Validation ensures
		// retrib > percibido and retrib non-zero, which the divisions rely on.
		BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");
		BigDecimal retriba = perceptorBean.getValorAsBigDecimal("retriba");
		BigDecimal percibido = perceptorBean.getValorAsBigDecimal("percibido");
		// cuota is the full yearly quota from cuotaDeRetencion, before the 0.40 factor and before
		// minopago.
		BigDecimal cuota = perceptorBean.getValorAsBigDecimal("cuota");
		BigDecimal aux1;
		BigDecimal aux2;
		// Cause 7 with income there now and none before: the already-paid share keeps the full
		// quota and the remainder gets 40%. For percibido 10000, retrib 30000 and cuota 6000:
		// 10000 * 0.2 = 2000, plus 20000 * (2400 / 30000) = 1600, giving importereg 3600.
		if (ceumeli && !rencemea
				&& causa[7]){
			// Reside y obtiene rendimientos en Ceuta o Melilla, sin rendimientos anteriores allí. Causa 7.
			aux1 = percibido.multiply(cuota.divide(retrib, 10,
							BigDecimal.ROUND_HALF_UP));
			aux2 = retrib.subtract(percibido).multiply(
							cuota.multiply(BD040).divide(retrib,
											10, BigDecimal.ROUND_HALF_UP));
			perceptorBean.setValor("importereg", aux1.add(aux2));
			perceptorBean.escribirDesarrollo("IMPORTEREG = "
			+ percibido
			+ " * ("
			+ cuota
			+ " / "
			+ retrib
			+ ") + ("
			+ retrib
			+ " - "
			+ percibido
			+ ") * ("
			+ cuota
			+ " * 0.40) / "
			+ retrib
			+ " = "
			+ perceptorBean.getValor("importereg"));
		}
		else if (resiceme && !renceme
				&& rencemea && causa[8]){
			// Reside en Ceuta o Melilla, ya no obtiene allí los rendimientos. Causa 8.
			aux1 = percibido.multiply(cuota.multiply(BD040).divide(retrib, 10,
							BigDecimal.ROUND_HALF_UP));
			aux2 = retrib.subtract(percibido).multiply(cuota.divide(retrib, 10,
							BigDecimal.ROUND_HALF_UP));
			perceptorBean.setValor("importereg", aux1.add(aux2));
			perceptorBean.escribirDesarrollo("IMPORTEREG = "
			+ percibido
			+ " * ("
			+ cuota
			+ " * 0.40) / "
			+ retrib
			+ " + ("
			+ retrib
			+ " - "
			+ percibido
			+ ") * "
			+ cuota
			+ " / "
			+ retrib
			+ " = "
			+ perceptorBean.getValor("importereg"));

		}
		else if (!resiceme && !renceme && rencemea
				&& causa[6]){
			// Ni reside ni obtiene en Ceuta o Melilla, pero obtenía allí antes. Causa 6.
			aux1 = percibido.multiply(cuota.multiply(BD040).divide(retrib, 10,
							BigDecimal.ROUND_HALF_UP));
			aux2 = retrib.subtract(percibido).multiply(cuota.divide(retrib, 10,
							BigDecimal.ROUND_HALF_UP));
			perceptorBean.setValor("importereg", aux1.add(aux2));
			perceptorBean.escribirDesarrollo("IMPORTEREG = "
			+ percibido
			+ " * ("
			+ cuota
			+ " * 0.40) / "
			+ retrib
			+ " + ("
			+ retrib
			+ " - "
			+ percibido
			+ ") * "
			+ cuota
			+ " / "
			+ retrib
			+ " = "
			+ perceptorBean.getValor("importereg"));
		}
		else if (ceumeli && rencemea){
			// Antes y después de la regularización con rendimientos en Ceuta o Melilla
			perceptorBean.setValor("importereg", cuota.multiply(BD040));
			// The first matching branch wins. Income there both before and now takes 40% of the
			// whole cuota (6000 gives 2400), and every other combination takes the full cuota.
			perceptorBean.escribirDesarrollo("IMPORTEREG = " + cuota + " * 0,40");
		}
		else {
			// Todos los demás casos
			perceptorBean.setValor("importereg", cuota);
			perceptorBean.escribirDesarrollo("IMPORTEREG = " + cuota);
		}

		// Parte minopago
		aux1 = null;
		aux2 = null;
		// presviv, minorado and minopagoa decide the new minoration. The split below depends on
		// whether any of causes 1 to 8 is marked.
		Boolean presviv = (Boolean) perceptorBean.getValor("presviv");
		Boolean minorado = (Boolean) perceptorBean.getValor("minorado");
		BigDecimal minopagoa = perceptorBean.getValorAsBigDecimal("minopagoa");
		// With none of causes 1 to 8 marked, only causes 9 to 11 remain. Their minoration applies
		// to the part of the year still to be paid, retrib - percibido.
		if (!causa[1] && !causa[2] && !causa[3] && !causa[4] && !causa[5]
						&& !causa[6] && !causa[7] && !causa[8]){
			// Cause 9 with presviv under the limit: for retrib 30000 and percibido 12000, 2% of
			// 18000 is 360. That 360 is added to minopagoa if a minoration was already applied, or
			// used alone otherwise.
			if (causa[9] && presviv && (retrib.compareTo(LIMITE_33007_CON_20) < 0)){
				BigDecimal aux = retrib.subtract(percibido);
				if (minorado){
					perceptorBean.setValor("minopago", minopagoa.add(aux.multiply(CERODOS)));
					perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " + 2% * (" + retrib
					+ " \u0096 " + percibido + ") = " + perceptorBean.getValor("minopago"));
				}
				else {
					perceptorBean.setValor("minopago", aux.multiply(CERODOS));
					perceptorBean.escribirDesarrollo("MINOPAGO = 2% * (" + retrib
					+ " \u0096 " + percibido + ") = " + perceptorBean.getValor("minopago"));
				}
			}
			// Causa 10
			else if (causa[10] && minorado && !presviv){
				// Cause 10 removes 2% of the unpaid part from the previous minoration. With
				// minopagoa 400 the same figures give 400 - 360 = 40, and a larger cut can turn
				// negative, which validarPostCalculos reports as R9085.
				BigDecimal aux = retrib.subtract(percibido).multiply(CERODOS);
				perceptorBean.setValor("minopago", minopagoa.subtract(aux));
				perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " - 2% * (" + retrib
				+ " \u0096 " + percibido + ") = " + perceptorBean.getValor("minopago"));
			}
			else if (causa[11] && presviv && (retrib.compareTo(LIMITE_33007_CON_20) < 0)){
				// Cause 11 with presviv under the limit computes a fresh minoration and ignores
				// minopagoa.
				aux1 = retrib.subtract(percibido);
				perceptorBean.setValor("minopago", aux1.multiply(CERODOS));
				perceptorBean.escribirDesarrollo("MINOPAGO = 2% * (" + retrib
				+ " \u0096 " + percibido + ") = " + perceptorBean.getValor("minopago"));
			}

			else {
				// Any other combination of causes 9 to 11 gives a zero minoration.
				perceptorBean.setValor("minopago", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
				perceptorBean.escribirDesarrollo("MINOPAGO = 0,00");
			}
		}
		else {
			// Otras causas. Minorado = true O false
			if (minorado && presviv && (retrib.compareTo(LIMITE_33007_CON_20) < 0)){
				// With any of causes 1 to 8 marked, the minoration follows the change in
				// retribution against retriba. Retrib 25000 against retriba 20000 adds 2% of 5000
				// = 100 to minopagoa, and the reverse subtracts 100.
				BigDecimal aux = retrib.subtract(retriba).abs();
				if (retrib.compareTo(retriba) > 0){
					perceptorBean.setValor("minopago", minopagoa.add(aux.multiply(CERODOS)));
					perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " + 2% * (" + retrib
					+ " \u0096 " + retriba + ") = " + perceptorBean.getValor("minopago"));
				}
				else if (retrib.compareTo(retriba) < 0){
					perceptorBean.setValor("minopago", minopagoa.subtract(aux.multiply(CERODOS)));
					perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " - 2% * (" + retriba
					+ " \u0096 " + retrib + ") = " + perceptorBean.getValor("minopago"));
				}
				else {
					perceptorBean.setValor("minopago", minopagoa);
					perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa);
				}
			}
			else if (minorado && !presviv){
				// A previous minoration without presviv is carried over unchanged.
				perceptorBean.setValor("minopago", minopagoa);
				perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa);
			}
			else {
				perceptorBean.setValor("minopago", BigDecimal.ZERO);
				perceptorBean.escribirDesarrollo("MINOPAGO = 0  ");
			}
		}

		// With presviv, minopago is clamped to PerceptorBeanTipos.PORCENTAJE2 before truncation.
		if (presviv && perceptorBean.getValorAsBigDecimal("minopago").compareTo(PerceptorBeanTipos.PORCENTAJE2) > 0){
			perceptorBean.setValor("minopago", PerceptorBeanTipos.PORCENTAJE2);
			perceptorBean.escribirDesarrollo("MINOPAGO = 2,00%*33.007,20 = " + perceptorBean.getValor("minopago"));
		}
		// Truncated, not rounded, to cents: 360.789 becomes 360.78.
		perceptorBean.setValor("minopago", perceptorBean.getValorAsBigDecimal("minopago").setScale(2, BigDecimal.ROUND_DOWN));

		// Se limita el minopago al 2% de 33.007,20 euros
		BigDecimal aux = CERODOS.multiply(LIMITE_33007_CON_20).setScale(2, RoundingMode.HALF_UP);
		// 0.02 * 33007.20 = 660.144 rounds to 660.14. This cap applies whether or not presviv is
		// set. A negative minopago is not affected by it.
		if (perceptorBean.getValorAsBigDecimal("minopago").compareTo(aux) > 0){
			perceptorBean.setValor("minopago", aux);
		}

		aux = null;

		// Parte tiporeg
		BigDecimal dividendo = perceptorBean.getValorAsBigDecimal("importereg")
		.subtract(perceptorBean.getValorAsBigDecimal("retenido"))
		  .subtract(perceptorBean.getValorAsBigDecimal("minopago"));
		// Validation guarantees retrib > percibido, so the divisor is positive.
		BigDecimal divisor = retrib.subtract(percibido);
		// The rate is what remains to withhold, importereg - retenido - minopago, spread over the
		// unpaid retribution. Importereg 6000, retenido 1500 and minopago 0 over 20000 give 0.225,
		// which becomes 22.50 after moving the point.
		BigDecimal resul = dividendo.divide(divisor, 10, BigDecimal.ROUND_HALF_UP);
		perceptorBean.setValor("tiporeg", resul.movePointRight(2));
		perceptorBean.escribirDesarrollo("TIPOREG = [( " + perceptorBean.getValorAsBigDecimal("importereg")
		+ " - " + perceptorBean.getValorAsBigDecimal("retenido") + " - " + perceptorBean.getValorAsBigDecimal("minopago")
		  + ") / (" + retrib + " - " + percibido + ")] * 100 = " + perceptorBean.getValor("tiporeg"));
		dividendo = null;
		divisor = null;
		resul = null;

		// A negative rate, when more was already withheld than is due, is floored at zero before
		// truncation.
		if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO) < 0){
			perceptorBean.setValor("tiporeg", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
			perceptorBean.escribirDesarrollo("TIPOREG = 0,00");
		}
		// The rate is truncated to two decimals: 22.5678 becomes 22.56.
		perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").setScale(2, BigDecimal.ROUND_DOWN));
		perceptorBean.escribirDesarrollo("TIPOREG = " + perceptorBean.getValor("tiporeg"));

		int situper = (Integer) perceptorBean.getValor("situper");
		int contrato = (Integer) perceptorBean.getValor("contrato");
		// With ceumeli, an earlier income there (rencemea) caps the rate at
		// TIPO_MAXIMO_CEUTA_N2021_RD. Otherwise the general maximum applies, and the contract
		// floors for situper 1 (contract 3 or 2) are applied only when no cap was.
		if (ceumeli){
			// Caso especial de rendimientos anteriores en Ceuta o Melilla
			// prevalece sobre el normal
			if (rencemea && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_CEUTA_N2021_RD) > 0){
				perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_CEUTA_N2021_RD);
				perceptorBean.escribirDesarrollo("TIPOREG = 19,00");
			}
				// normal
			else if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_N2021_RD) > 0){
				perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_N2021_RD);
				perceptorBean.escribirDesarrollo("TIPOREG = 47,00 ");
			}
			// normal	
			else if (situper == 1 && contrato == 3){
				// relspe
				perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA));
				perceptorBean.escribirDesarrollo("TIPOREG = 6,00");
			}
				// normal	
			else if (situper == 1 && contrato == 2){
				// peonad
				perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA));
				perceptorBean.escribirDesarrollo("TIPOREG = 0,80");
			}
		}
		else {
			// Without ceumeli only the general maximum and the contract 3 or 2 floors for active
			// workers apply, again with floors skipped when the cap was hit.
			if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_N2021_RD) > 0){
				// normal
				perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_N2021_RD);
				perceptorBean.escribirDesarrollo("TIPOREG = 47,00");
			}
			else if (situper == 1 && contrato == 3){
				perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES));
				perceptorBean.escribirDesarrollo("TIPOREG = 15,00");
			}
			else if (situper == 1 && contrato == 2){
				perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS));
				perceptorBean.escribirDesarrollo("TIPOREG = 2,00");
			}
		}

		// importe = (retrib - percibido) * tiporeg / 100 + retenido, rounded half up. With 20000,
		// 22.50 and 1500 the result is 4500 + 1500 = 6000.00.
		perceptorBean.setValor("importe", retrib.subtract(percibido).multiply(perceptorBean.getValorAsBigDecimal("tiporeg")).movePointLeft(2)
		  .add(perceptorBean.getValorAsBigDecimal("retenido")).setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.escribirDesarrollo("IMPORTE = REDONDEAR ({[(" + retrib + " \u0096 " + percibido
		+ ") * " + perceptorBean.getValorAsBigDecimal("tiporeg")
		+ "] / 100 + " + perceptorBean.getValorAsBigDecimal("retenido")+ ") = " + perceptorBean.getValor("importe"));

		// The base-and-minimum comparison below runs only when none of causes 5 to 11 is marked,
		// that is, for causes 1 to 4 alone.
		if (!causa[5] && !causa[6] && !causa[7] && !causa[8] && !causa[9] && !causa[10] && !causa[11]){
		BigDecimal increimporte;
		BigDecimal increbasemin;
		// Set when the next block lowers tiporeg. Only then are floors rechecked and importe
		// recomputed.
		boolean revisar = false;
		// Previous base minus previous minimum, floored at zero. Basea 20000 and minperfaa 8000
		// give 12000; basea 5000 and minperfaa 8000 give 0.
		BigDecimal diferencia = (perceptorBean.getValorAsBigDecimal("basea").subtract(perceptorBean.getValorAsBigDecimal("minperfaa")))
				.compareTo(BigDecimal.ZERO) > 0
				? perceptorBean.getValorAsBigDecimal("basea").subtract(perceptorBean.getValorAsBigDecimal("minperfaa"))
				: BigDecimal.ZERO;
				perceptorBean.escribirDesarrollo("DIFERENCIA = " + perceptorBean.getValorAsBigDecimal("basea")
				+ " \u0096 " + perceptorBean.getValorAsBigDecimal("minperfaa") + " = " + diferencia);

		increimporte = BigDecimal.ZERO;
		increbasemin = BigDecimal.ZERO;

		// If the current base minus minperfa did not rise above that difference, the new rate may
		// not exceed the previous one. A higher tiporeg is brought down to tipoa.
		if ((diferencia.compareTo(perceptorBean.getValorAsBigDecimal("base")
				.subtract(perceptorBean.getValorAsBigDecimal("minperfa")))) >= 0
			&& (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(perceptorBean.getValorAsBigDecimal("tipoa")) > 0)
			) {
				perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tipoa"));
				perceptorBean.escribirDesarrollo("TIPOREG = " + perceptorBean.getValorAsBigDecimal("tipoa"));
			revisar = true;
		}
		else if ((diferencia.compareTo(perceptorBean.getValorAsBigDecimal("base")
				.subtract(perceptorBean.getValorAsBigDecimal("minperfa")))) < 0
				&& perceptorBean.getValorAsBigDecimal("importea").compareTo(perceptorBean.getValorAsBigDecimal("importe")) < 0){
			// If the base-minus-minimum rose and the new importe exceeds importea, the increase in
			// importe is compared with the increase in base minus minimum.
			increimporte = perceptorBean.getValorAsBigDecimal("importe").subtract(perceptorBean.getValorAsBigDecimal("importea"));
			perceptorBean.escribirDesarrollo("INCREIMPORTE = " + perceptorBean.getValorAsBigDecimal("importe")
			+ " - " + perceptorBean.getValorAsBigDecimal("importea"));
			// Example: base 24000, minperfa 8000 and diferencia 15000 give increbasemin 1000. With
			// importea 3000 and importe 4500, increimporte is 1500 and exceeds it.
			increbasemin = perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("minperfa")).subtract(diferencia);
			perceptorBean.escribirDesarrollo("INCREBASEMIN = " + perceptorBean.getValorAsBigDecimal("base")+ " - "
					+ perceptorBean.getValorAsBigDecimal("minperfa") + " - " + diferencia + " = " + increbasemin);
			// El incremento del importe no puede superar el incremento de la base menos el mínimo
			if (increimporte.compareTo(increbasemin) > 0){
				revisar = true;
				// importe is limited to importea + increbasemin (4000 in the example). The rate is
				// then rederived from it: (4000 - 1500) / 20000 = 12.50.
				perceptorBean.setValor("importe", perceptorBean.getValorAsBigDecimal("importea").add(increbasemin));
				perceptorBean.escribirDesarrollo("IMPORTE = " + perceptorBean.getValorAsBigDecimal("importea")
				+ " + " + increbasemin + " = " + perceptorBean.getValor("importe"));
				resul = perceptorBean.getValorAsBigDecimal("importe")
						.subtract(perceptorBean.getValorAsBigDecimal("retenido"))
						.divide(retrib.subtract(percibido), 10, BigDecimal.ROUND_HALF_UP);
				perceptorBean.setValor("tiporeg", resul.movePointRight(2));
				perceptorBean.escribirDesarrollo("TIPOREG = [( " + perceptorBean.getValorAsBigDecimal("importe")
				+ " - " + perceptorBean.getValorAsBigDecimal("retenido") + ") / ("
				+ retrib + " - " + percibido + ")] * 100  = " + perceptorBean.getValor("tiporeg"));

				// Retenido above the limited importe gives a negative rate, which is set to zero.
				if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO) < 0){
					perceptorBean.setValor("tiporeg", BigDecimal.ZERO);
					perceptorBean.escribirDesarrollo("TIPOREG = 0");
				}
				else {
					// The truncated rate is used to rebuild importe. Truncation can leave importe
					// slightly under importea + increbasemin, and increimporte is measured again
					// for the next test.
					perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg")
							.setScale(2, BigDecimal.ROUND_DOWN));
					perceptorBean.escribirDesarrollo("TIPOREG = " + perceptorBean.getValor("tiporeg"));
					perceptorBean.setValor("importe", retrib.subtract(percibido).multiply(perceptorBean.getValorAsBigDecimal("tiporeg"))
							.movePointLeft(2).add(perceptorBean.getValorAsBigDecimal("retenido")));
					perceptorBean.escribirDesarrollo("IMPORTE = [( " + retrib + " - " + percibido
							+ ") * " + perceptorBean.getValorAsBigDecimal("tiporeg") + "] / 100  + "
							+ perceptorBean.getValorAsBigDecimal("retenido") + " = "
							+ perceptorBean.getValor("importe") + " = " + perceptorBean.getValor("importe"));
					increimporte = perceptorBean.getValorAsBigDecimal("importe").subtract(perceptorBean.getValorAsBigDecimal("importea"));
					perceptorBean.escribirDesarrollo("INCREIMPORTE = "
					+ perceptorBean.getValorAsBigDecimal("importe") + " - " + perceptorBean.getValorAsBigDecimal("importea")
					+ " = " + increimporte);
				}

				// If increimporte still exceeds increbasemin with a positive rate, the rate is
				// derived again from importea + increbasemin and truncated. The revisar block then
				// recomputes importe from it.
				if ((increimporte.compareTo(increbasemin) > 0) && (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO) > 0)){
					perceptorBean.setValor("tiporeg", (perceptorBean.getValorAsBigDecimal("importea").add(increbasemin))
							.subtract(perceptorBean.getValorAsBigDecimal("retenido")).divide((retrib.subtract(percibido)), 10,
									BigDecimal.ROUND_HALF_UP).movePointRight(2));
					perceptorBean.escribirDesarrollo("TIPOREG = [( " + perceptorBean.getValorAsBigDecimal("importea")
					+ " + " + increbasemin + " - " + perceptorBean.getValorAsBigDecimal("retenido")
					+ ") / (" + perceptorBean.getValorAsBigDecimal("retrib") + " - " + percibido
					  + ")] * 100 = " + perceptorBean.getValor("tiporeg"));
					perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg")
							.setScale(2, BigDecimal.ROUND_DOWN));
					perceptorBean.escribirDesarrollo("TIPOREG = TRUNCAR (TIPOREG) = " + perceptorBean.getValor("tiporeg"));
				}
			}
		}
		increimporte = null;
		increbasemin = null;
		diferencia = null;

		// Sólo si se ha modificado el tiporeg o el importe se revisan los mínimos
		if (revisar){
			// Both paths above only lower tiporeg, so only the contract floors for situper 1 need
			// rechecking here. The Ceuta-specific floors apply when ceumeli is set.
			if (ceumeli){
				// caso especial para tiporeg
				if (situper == 1 && contrato == 3 && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA) < 0){
					perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA);
					perceptorBean.escribirDesarrollo("TIPOREG = 6,00");
				}
				else if (situper == 1 && contrato == 2 && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA) < 0){
					perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA);
					perceptorBean.escribirDesarrollo("TIPOREG = 0,80");
				}
			}
			else {
				if (situper == 1 && contrato == 3 && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES) < 0){
					perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES);
					perceptorBean.escribirDesarrollo("TIPOREG = 15");
				}
				else if (situper == 1 && contrato == 2 && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS) < 0){
					perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_PEONADAS);
					perceptorBean.escribirDesarrollo("TIPOREG = 2");
				}
			}
			// importe is rebuilt from the final rate without rounding. The rounding line after
			// this block handles it.
			perceptorBean.setValor("importe", retrib.subtract(percibido).multiply(perceptorBean.getValorAsBigDecimal("tiporeg")).movePointLeft(2)
			  .add(perceptorBean.getValorAsBigDecimal("retenido")));
			perceptorBean.escribirDesarrollo("IMPORTE = {[ ( " + perceptorBean.getValorAsBigDecimal("retrib") + " - "
							+ perceptorBean.getValorAsBigDecimal("percibido") + ") * " + perceptorBean.getValorAsBigDecimal("tiporeg")
							+ "] / 100 } + " + perceptorBean.getValorAsBigDecimal("retenido") + " = " + perceptorBean.getValor("importe"));
		}
			// Half-up rounding to cents for every case that entered the causes 1 to 4 block. The
			// other cases were already rounded when importe was first set.
			perceptorBean.setValor("importe", perceptorBean.getValorAsBigDecimal("importe").setScale(2, RoundingMode.HALF_UP));

		}

	}

	// -------------------------------
	// -------------------------------
	// Importe anual de retenciones e ingresos a cuenta
	// -------------------------------
	// -------------------------------
	private void importeAnualRetencionesIngresosACuenta(PerceptorBean perceptorBean){

		// importe = retrib * tipo / 100, rounded half up. Retrib 30000 at tipo 15.23 gives
		// 4569.00.
		perceptorBean.setValor(
						"importe",
						perceptorBean.getValorAsBigDecimal("retrib").multiply(perceptorBean.getValorAsBigDecimal("tipo"))
						.movePointLeft(2).setScale(2, RoundingMode.HALF_UP));
		perceptorBean.escribirDesarrollo(
						"IMPORTE = REDONDEAR1(( " +  perceptorBean.getValorAsBigDecimal("retrib")
						+ " * " + perceptorBean.getValorAsBigDecimal("tipo") + ") / 100 = " + perceptorBean.getValor("importe"));
	}

	// ----------------------------------------------------------
	// ----------------------------------------------------------
	// Tipo de retención aplicable
	// ----------------------------------------------------------
	// ----------------------------------------------------------
	private void tipoDeRetencionAplicable(PerceptorBean perceptorBean){
		// tipo = diferenciapositiva / retrib * 100, truncated to two decimals: 4569.87 / 30000 =
		// 0.152329 gives 15.23. It is recomputed even for exempt income, where diferenciapositiva
		// is 0, so the floors below can still raise it.
		perceptorBean.setValor(
						"tipo",
						perceptorBean.getValorAsBigDecimal("diferenciapositiva")
						  .divide(perceptorBean.getValorAsBigDecimal("retrib"), 10, BigDecimal.ROUND_HALF_UP)
						  .movePointRight(2).setScale(2, BigDecimal.ROUND_DOWN));
		perceptorBean.escribirDesarrollo(
						"TIPO = TRUNCAR(( " + perceptorBean.getValorAsBigDecimal("diferenciapositiva")
						+ " / " + perceptorBean.getValorAsBigDecimal("retrib") + ") * 100) = " + perceptorBean.getValor("tipo"));

		int situper = (Integer) perceptorBean.getValor("situper");
		int contrato = (Integer) perceptorBean.getValor("contrato");
		// Only contract floors for situper 1 are applied here, with a separate pair of values when
		// ceumeli is set. No maximum is enforced at this step.
		if ((Boolean) perceptorBean.getValor("ceumeli")){
			// normal	
			if (situper == 1 && contrato == 3){
				// relspe
				perceptorBean.setValor(
								"tipo",
								perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA));
				perceptorBean.escribirDesarrollo("TIPO = 6,00");
			}
			// normal	
			else if (situper == 1 && contrato == 2){
				// peonad
				perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA));
				perceptorBean.escribirDesarrollo("TIPO = 0,80");
			}
		}
		else {
			if (situper == 1 && contrato == 3){
				perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES));
				perceptorBean.escribirDesarrollo("TIPO = 15,00");
			}
			else if (situper == 1 && contrato == 2){
				perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS));
				perceptorBean.escribirDesarrollo("TIPO = 2,00");
			}
		}

	}

	// -------------------------------
	// -------------------------------
	// Aplicación de la reducción por
	// pagos de préstamos
	// -------------------------------
	// -------------------------------
	private void aplicacionReduccionPagoPrestamos(PerceptorBean perceptorBean){
		// The housing-loan minoration is 2% of retrib, only with presviv and retrib strictly below
		// 33007.20. Retrib 30000 gives 600.00.
		if ((perceptorBean.getValorAsBigDecimal("retrib").compareTo(LIMITE_33007_CON_20) < 0)
			&& (Boolean) perceptorBean.getValor("presviv")){

			perceptorBean.setValor("minopago", perceptorBean.getValorAsBigDecimal("retrib").multiply(CERODOS));
			perceptorBean.escribirDesarrollo(
			"MINOPAGO = 2,00% * " + perceptorBean.getValorAsBigDecimal("retrib") + " = " + perceptorBean.getValor("minopago"));
		}
		else {
			perceptorBean.setValor("minopago", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
			perceptorBean.escribirDesarrollo("MINOPAGO = 0,00");
		}

		// Truncated to cents, so 2% of 25000.55 (500.011) becomes 500.01.
		perceptorBean.setValor("minopago", perceptorBean.getValorAsBigDecimal("minopago").setScale(2, BigDecimal.ROUND_DOWN));
		perceptorBean.escribirDesarrollo("MINOPAGO = TRUNCAR (MINOPAGO) = " + perceptorBean.getValor("minopago"));

		// ceumeli is set by tipoPrevioRetencion, which calcular calls just before this step. In
		// that case only 40% of the cuota is reduced by minopago.
		if ((Boolean) perceptorBean.getValor("ceumeli")){
			perceptorBean.setValor("diferenciapositiva", (perceptorBean.getValorAsBigDecimal("cuota").multiply(BD040))
			  .subtract(perceptorBean.getValorAsBigDecimal("minopago")));
			perceptorBean.escribirDesarrollo("DIFERENCIA POSITIVA = (" + perceptorBean.getValorAsBigDecimal("cuota")
			+ " * 0.40) - " + perceptorBean.getValorAsBigDecimal("minopago") + " = " + perceptorBean.getValor("diferenciapositiva"));
		}
		else {
			perceptorBean.setValor("diferenciapositiva", perceptorBean.getValorAsBigDecimal("cuota")
			  .subtract(perceptorBean.getValorAsBigDecimal("minopago")));
			perceptorBean.escribirDesarrollo("DIFERENCIA POSITIVA = " + perceptorBean.getValorAsBigDecimal("cuota")
							+ " - " + perceptorBean.getValorAsBigDecimal("minopago") + " = " + perceptorBean.getValor("diferenciapositiva"));
		}

		// A minoration larger than the quota leaves diferenciapositiva at zero, never negative, so
		// tipo cannot go below the contract floors.
		if (perceptorBean.getValorAsBigDecimal("diferenciapositiva").compareTo(BigDecimal.ZERO) < 0){
			perceptorBean.setValor("diferenciapositiva", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
			perceptorBean.escribirDesarrollo("DIFERENCIAPOSITIVA = 0,00 ");
		}

	}

	// ------------------------------
	// ------------------------------
	// Tipo Previo de retención
	// ------------------------------
	// ------------------------------
	private void tipoPrevioRetencion(PerceptorBean perceptorBean){
		// ceumeli holds only when both resiceme and renceme are set. Later steps and
		// regularizacion branch on this stored value.
		perceptorBean.setValor(
						"ceumeli",
						(Boolean) perceptorBean.getValor("resiceme") && (Boolean) perceptorBean.getValor("renceme"));

		// Dividing by exactly 2 always terminates, so divide without a scale cannot throw here.
		if ((Boolean) perceptorBean.getValor("ceumeli")){
			// cuotacm = mitad de la cuota
			perceptorBean.setValor("cuotacm", perceptorBean.getValorAsBigDecimal("cuota").divide(BD2));
		}
		else {
			perceptorBean.setValor("cuotacm", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
		}
	}

	// ------------------------------
	// ------------------------------
	// Cuota de retención
	// ------------------------------
	// ------------------------------
	private void cuotaDeRetencion(PerceptorBean perceptorBean){
		// ------------------------------
		// Rendimientos exentos de retención
		// ------------------------------
		rendimientosExentosDeRetencion(perceptorBean);

		// Exempt income skips the whole scale calculation with cuota and tipo at zero.
		// tipoDeRetencionAplicable later recomputes tipo from the zero quota.
		if ((Boolean) perceptorBean.getValor("exentos")){
			perceptorBean.setValor("cuota", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
			perceptorBean.setValor("tipo", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
			perceptorBean.escribirDesarrollo("CUOTA = 0,00 ");
			perceptorBean.escribirDesarrollo("TIPO = 0,00");
		}
		else {
			rendimientosSujetosARetencion(perceptorBean);
		}
	}

	// ----------------------------------
	// ----------------------------------
	// Rendimientos sujetos a retención
	// ----------------------------------
	// ----------------------------------
	private void rendimientosSujetosARetencion(PerceptorBean perceptorBean){
		// ----------
		// cuota1
		// ----------
		BigDecimal base1 = BigDecimal.ZERO;
		// base1, base2 and the partial quotas are used only when anualidades are split off the
		// base.
		BigDecimal base2 = BigDecimal.ZERO;
		BigDecimal cuota1_1 = BigDecimal.ZERO;
		BigDecimal cuota1_2 = BigDecimal.ZERO;
		BigDecimal limite = BigDecimal.ZERO;

		// With anualidades smaller than the base, the scale is applied to the two parts
		// separately. Base 30000 with anualidades 5000 gives escala(25000) 5665.50 plus
		// escala(5000) 950.00 = 6615.50, instead of escala(30000) 7165.50.
		if ((perceptorBean.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO) > 0)
			&& (perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("anualidades"))
					.compareTo(BigDecimal.ZERO) > 0)){

			base1 = perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("anualidades"));
			base2 = perceptorBean.getValorAsBigDecimal("anualidades");
			cuota1_1 = escala(base1, perceptorBean);
			cuota1_2 = escala(base2, perceptorBean);
			perceptorBean.setValor("cuota1", cuota1_1.add(cuota1_2));
			perceptorBean.escribirDesarrollo("CUOTA1 = " + cuota1_1 + " + " + cuota1_2 + " = " + perceptorBean.getValor("cuota1"));
		}
		else {

			perceptorBean.setValor("cuota1", escala(perceptorBean.getValorAsBigDecimal("base"), perceptorBean));
			perceptorBean.escribirDesarrollo("CUOTA1 = ESCALA (" + perceptorBean.getValorAsBigDecimal("base") + ") = " + perceptorBean.getValor("cuota1"));
		}

		// ----------
		// cuota2
		// Con anualidades: mínimo + 1980
		// ----------
		if ((perceptorBean.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO) > 0)
				&& (perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("anualidades"))
						.compareTo(BigDecimal.ZERO) > 0)){
			// The same split raises the minimum side by 1980 before the scale. Minperfa 5550 gives
			// escala(7530) = 1430.70.
			perceptorBean.setValor("cuota2", escala(perceptorBean.getValorAsBigDecimal("minperfa").add(BD1980), perceptorBean));
			perceptorBean.escribirDesarrollo("CUOTA 2 = ESCALA (" + perceptorBean.getValorAsBigDecimal("minperfa") + " + 1980) = " + perceptorBean.getValor("cuota2"));
		}
		else {

			perceptorBean.setValor("cuota2", escala(perceptorBean.getValorAsBigDecimal("minperfa"), perceptorBean));
			perceptorBean.escribirDesarrollo("CUOTA2 = ESCALA (" + perceptorBean.getValorAsBigDecimal("minperfa") + ") = "
							+ perceptorBean.getValor("cuota2"));
		}

		// ----------
		// Cuota
		// ----------
		if (perceptorBean.getValorAsBigDecimal("cuota1").compareTo(perceptorBean.getValorAsBigDecimal("cuota2")) > 0){
			// cuota is cuota1 - cuota2 when positive and zero otherwise, so a minimum above the
			// base never yields a negative quota.
			perceptorBean.setValor("cuota", perceptorBean.getValorAsBigDecimal("cuota1").subtract(perceptorBean.getValorAsBigDecimal("cuota2")));
			perceptorBean.escribirDesarrollo("CUOTA = " + perceptorBean.getValorAsBigDecimal("cuota1")
			+ " - " + perceptorBean.getValorAsBigDecimal("cuota2") + " = " + perceptorBean.getValor("cuota"));
		}
		else {
			perceptorBean.setValor("cuota", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
			perceptorBean.escribirDesarrollo("CUOTA = 0,00");
		}

		//-------------LIMITE
		BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");

		// The cap applies only to retribution up to 22000, and pension and desem raise the
		// threshold. Situfam 3 with no descendants and retrib 20000 gives limite (20000 - 14000) *
		// 0.43 = 2580, so a cuota of 3000 becomes 2580.
		if (retrib.compareTo(LIMITE_22000) <= 0){ 
			Integer situfam = (Integer) perceptorBean.getValor("situfam");
			Integer numdes = (Integer) perceptorBean.getValor("numdes");
			BigDecimal pension = perceptorBean.getValorAsBigDecimal("pension");
			BigDecimal desem = perceptorBean.getValorAsBigDecimal("desem");

			// limite stays zero for combinations without a row, such as situfam 1 with no
			// descendants. A zero or negative limite never caps the quota.
			if (situfam == 1){
				if (numdes == 1){
					limite = retrib.subtract(BD15947.add(pension)
								.add(desem)).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = ["+retrib + " - (15.947,00 + "
					+ perceptorBean.getValorAsBigDecimal("pension") + " + "
					+ perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				}
				else if (numdes > 1){
					limite = retrib.subtract(BD17100.add(pension)
								.add(desem)).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = ["+retrib + " - (17.100,00 + "
					+ perceptorBean.getValorAsBigDecimal("pension") + " + "
					+ perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				}


			}
			else if (situfam == 2){
				if (numdes == 0){
					limite = retrib.subtract(BD15456.add(pension)
								.add(desem)).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = ["+retrib + " - (15.456,00 + "
					+ perceptorBean.getValorAsBigDecimal("pension") + " + "
					+ perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				}
				else if (numdes == 1){
					limite = retrib.subtract(BD16481.add(pension)
								.add(desem)).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = ["+retrib + " - (16.481,00 + "
					+ perceptorBean.getValorAsBigDecimal("pension") + " + "
					+ perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				}
				else if (numdes > 1){
					limite = retrib.subtract(BD17634.add(pension)
								.add(desem)).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = ["+retrib + " - (17.634,00 + "
					+ perceptorBean.getValorAsBigDecimal("pension") + " + "
					+ perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				}


			}
			else if (situfam == 3){
				if (numdes == 0){
					limite = retrib.subtract(BD14000.add(pension)
								.add(desem)).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = ["+retrib + " - (14.000,00 + "
					+ perceptorBean.getValorAsBigDecimal("pension") + " + "
					+ perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				}
				else if (numdes == 1){
					limite = retrib.subtract(BD14516.add(pension)
								.add(desem)).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = ["+retrib + " - (14.516,00 + "
					+ perceptorBean.getValorAsBigDecimal("pension") + " + "
					+ perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				}
				else if (numdes > 1){
					limite = retrib.subtract(BD15093.add(pension)
								.add(desem)).multiply(LIMITE);
					perceptorBean.escribirDesarrollo("LIMITE = ["+retrib + " - (15.093,00 + "
					+ perceptorBean.getValorAsBigDecimal("pension") + " + "
					+ perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
				}

			}

			// The quota is replaced only when it exceeds a positive limite.
			if ((perceptorBean.getValorAsBigDecimal("cuota").compareTo(limite) > 0)
						&& limite.compareTo(BigDecimal.ZERO) > 0){
				perceptorBean.setValor("cuota", limite);
				perceptorBean.escribirDesarrollo("CUOTA = " + limite);
			}
		}

		base1 = null;
		base2 = null;
		cuota1_1 = null;
		cuota1_2 = null;
		limite = null;
	}

	// -----------------------------------
	// -----------------------------------
	// Cálculo de la escala
	// -----------------------------------
	// -----------------------------------
	private BigDecimal escala(BigDecimal blt, PerceptorBean perceptroBean){
		// Progressive scale: each bracket adds its rate on the excess to the quota accumulated at
		// the bracket start. Escala(30000) = 4225.50 + 9800 * 0.30 = 7165.50.
		BigDecimal cuota;
		// Bracket tests are strict, so 12450 itself falls in the second bracket. Continuity means
		// it still yields 2365.50 + 0 = 2365.50, the same as 12450 * 0.19.
		if (blt.compareTo(BD12450) < 0){
			cuota = blt.multiply(BD019);
			perceptroBean.escribirDesarrollo("CUOTA = " + blt + " * 0.19 = " + cuota);
		}
		else if (blt.compareTo(BD20200) < 0){
			cuota = BD236550.add(blt.subtract(BD12450).multiply(BD024));
			perceptroBean.escribirDesarrollo("CUOTA = 2365.50 + (" + blt + " - 12450.00 * 0.24) = " + cuota);
		}
		else if (blt.compareTo(BD35200) < 0){
			cuota = BD42255.add(blt.subtract(BD20200).multiply(BD030));
			perceptroBean.escribirDesarrollo("CUOTA = 4225.50 + (" + blt + " - 20200.00 * 0.30) = " + cuota);
		}
		else if (blt.compareTo(BD60000) < 0){
			cuota = BD872550.add(blt.subtract(BD35200).multiply(BD037));
			perceptroBean.escribirDesarrollo("CUOTA = 8725.50 + (" + blt + " - 35200.00 * 0.37) = " + cuota);
		}
		else if (blt.compareTo(BD300000) < 0){
			cuota = BD1790150.add(blt.subtract(BD60000).multiply(BD045));
			perceptroBean.escribirDesarrollo("CUOTA = 17901.50 + (" + blt + " - 60000.00 * 0.45) = " + cuota);
		}
		else {
			cuota = BD12590150.add(blt.subtract(BD300000).multiply(BD047));
			perceptroBean.escribirDesarrollo("CUOTA = 125901.50 + (" + blt + " - 300000.00 * 0.47) = " + cuota);
		}
		return cuota;
	}

	// ------------------------------
	// ------------------------------
	// Rendimientos exentos de retención
	// ------------------------------
	// ------------------------------
	private void rendimientosExentosDeRetencion(PerceptorBean perceptorBean){
		// Reset on every call, so an exemption flag from an earlier run does not carry over.
		perceptorBean.setValor("exentos", false);
		BigDecimal pension = perceptorBean.getValorAsBigDecimal("pension");
		BigDecimal desem = perceptorBean.getValorAsBigDecimal("desem");

		BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");
		// 17634 + pension + desem is the highest threshold in the table, so retribution above it
		// is never exempt and the lookup is skipped.
		if (retrib.compareTo(BD17634.add(pension).add(desem)) <= 0){
			Integer situfam = (Integer) perceptorBean.getValor("situfam");
			Integer numdes = (Integer) perceptorBean.getValor("numdes");

			// Each situfam and descendant count has its own threshold, raised by pension and
			// desem. Situfam 2 with one descendant and retrib 16000 is exempt because 16000 <=
			// 16481.
			if (situfam == 1){
				if (numdes == 1 && retrib.compareTo(BD15947.add(
								pension).add(desem)) <= 0){
					perceptorBean.setValor("exentos", true);
					perceptorBean.escribirDesarrollo("EXENTOS = S");
				}
				else if (numdes > 1 && retrib.compareTo(BD17100.add(
								pension).add(desem)) <= 0){
					perceptorBean.setValor("exentos", true);
					perceptorBean.escribirDesarrollo("EXENTOS = S");
				}
			}
			else if (situfam == 2){
				if (numdes == 0 && retrib.compareTo(BD15456.add(
								pension).add(desem)) <= 0){
					perceptorBean.setValor("exentos", true);
					perceptorBean.escribirDesarrollo("EXENTOS = S");
				}
				else if (numdes == 1 && retrib.compareTo(BD16481.add(
								pension).add(desem)) <= 0){
					perceptorBean.setValor("exentos", true);
					perceptorBean.escribirDesarrollo("EXENTOS = S");
				}
				else if (numdes > 1 && retrib.compareTo(BD17634.add(
								pension).add(desem)) <= 0){
					perceptorBean.setValor("exentos", true);
					perceptorBean.escribirDesarrollo("EXENTOS = S");
				}
			}
			else if (situfam == 3){
				if (numdes == 0 && retrib.compareTo(BD14000.add(
								pension).add(desem)) <= 0){
					perceptorBean.setValor("exentos", true);
					perceptorBean.escribirDesarrollo("EXENTOS = S");
				}
				else if (numdes == 1 && retrib.compareTo(BD14516.add(
								pension).add(desem)) <= 0){
					perceptorBean.setValor("exentos", true);
					perceptorBean.escribirDesarrollo("EXENTOS = S");
				}
				else if (numdes > 1 && retrib.compareTo(BD15093.add(
								pension).add(desem)) <= 0){
					perceptorBean.setValor("exentos", true);
					perceptorBean.escribirDesarrollo("EXENTOS = S");
				}
			}
		}
	}

	// ------------------------------
	// ------------------------------
	// BASE PARA CALCULAR EL TIPO DE RETENCION
	// ------------------------------
	// ------------------------------
	private void baseParaCalcularElTipoDeretencion(PerceptorBean perceptorBean){
		// redu collects the fixed reductions: pension (600 for situper 2), hijos (600 for more
		// than two descendants), desem (1200 for situper 3) and the conyuge amount entered.
		perceptorBean.setValor("redu", perceptorBean.getValorAsBigDecimal("pension").add(perceptorBean.getValorAsBigDecimal("hijos"))
		  .add(perceptorBean.getValorAsBigDecimal("desem")).add(perceptorBean.getValorAsBigDecimal("conyuge")));
		perceptorBean.escribirDesarrollo("REDU = " + perceptorBean.getValorAsBigDecimal("pension")
		+ " + " + perceptorBean.getValorAsBigDecimal("hijos")
		  + " + " + perceptorBean.getValorAsBigDecimal("desem") + " + " + perceptorBean.getValorAsBigDecimal("conyuge")
		  + " = " + perceptorBean.getValor("redu"));

		// base is rntredu - redu, or zero when the reductions reach rntredu. Rntredu 20000 with
		// redu 1600 gives 18400.
		if (perceptorBean.getValorAsBigDecimal("rntredu").compareTo(perceptorBean.getValorAsBigDecimal("redu")) > 0){
			perceptorBean.setValor("base",
							perceptorBean.getValorAsBigDecimal("rntredu").subtract(perceptorBean.getValorAsBigDecimal("redu")));
			perceptorBean.escribirDesarrollo("BASE = " + perceptorBean.getValorAsBigDecimal("rntredu") + " - "
			+ perceptorBean.getValorAsBigDecimal("redu") + " = " + perceptorBean.getValor("base"));
		}
		else {
			perceptorBean.setValor("base", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
			perceptorBean.escribirDesarrollo("BASE = 0,00");
		}

	}

	// ------------------------------
	// ------------------------------
	// MINIMO PERSONAL Y FAMILIAR
	// ------------------------------
	// ------------------------------
	private void minimoPersonalYFamiliar(PerceptorBean perceptorBean){

		// MINIMO DEL CONTRIBUYENTE
		minimoDelContribuyente(perceptorBean);

		// MINIMO POR DESCENDIENTES
		minimoPorDescendientesMenor25AniosODiscapacitados(perceptorBean);

		// MINIMO POR ASCENDIENTES
		minimoPorAscendientesMayor65AniosODiscapacitados(perceptorBean);

		// MINIMO POR DISCAPACIDAD
		minimoPorDiscapacidad(perceptorBean);

		// MINIMO PERSONAL Y FAMILIAR EN SU CONJUNTO
		perceptorBean.setValor(
						"minperfa",
						perceptorBean.getValorAsBigDecimal("mincon").add(perceptorBean.getValorAsBigDecimal("mindes"))
						  .add(perceptorBean.getValorAsBigDecimal("minas")).add(perceptorBean.getValorAsBigDecimal("mindis")));

	}

	// ------------------------------
	// MINIMO POR DISCAPACIDAD
	// ------------------------------
	private void minimoPorDiscapacidad(PerceptorBean perceptorBean){
		
		// MÍNIMO POR DISCAPACIDAD DEL CONTRIBUYENTE
		minimoPorDiscapacidadDelContribuyente(perceptorBean);

		// MÍNIMO POR DISCAPACIDAD DE DESCENDIENTES Y ASCENDIENTES
		minimoPordiscapacidadDeDescendientesYAscendientes(perceptorBean);

		// mindisc and mdisdeas are written by the two calls just above, which must therefore run
		// first.
		perceptorBean.setValor("mindis",
						perceptorBean.getValorAsBigDecimal("mindisc").add(perceptorBean.getValorAsBigDecimal("mdisdeas")));

	}

	// -------------------------------------------------------
	// MINIMO POR DISCAPACIDAD DE DESCENDIENTES Y ASCENDIENTES
	// -------------------------------------------------------
	private void minimoPordiscapacidadDeDescendientesYAscendientes(PerceptorBean perceptorBean){
		// The count comes from the input list, but items are read by index from the sorted copy.
		// Both lists have the same size after ordenarDescendientes.
		List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");
		int tamDesc = descendientes.size();
		descendientes = null;

		DescendienteBean d;
		BigDecimal porEntero;
		int disca;
		BigDecimal disDes = BigDecimal.ZERO;
		BigDecimal asisDesc = BigDecimal.ZERO;
		for (int i = 0; i < tamDesc; i++){

			d = (DescendienteBean) perceptorBean.getValor(DESCENDIENTES_ORDENADOS, i);
			// Each amount is weighted by PerceptorBeanTipos.UNO when the descendant is porEntero
			// and by UNMEDIO otherwise.
			porEntero = d.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;
			disca = d.getDiscapacidad();

			// Grade 1 adds 3000 and grade 2 adds 9000. A porEntero descendant with grade 2
			// contributes 9000 here and 3000 more as assistance below.
			if (disca == 1){
				disDes = disDes.add(BD3000.multiply(porEntero));
			}
			else if (disca == 2){
				disDes = disDes.add(BD9000.multiply(porEntero));
			}

			// Assistance is due for grade 2, or for grade 1 with reduced mobility.
			if ((disca == 2) || (disca == 1 && d.isMovilidadReducida())){
				asisDesc = asisDesc.add(BD3000.multiply(porEntero));
			}

			d = null;
			porEntero = null;
		}
		perceptorBean.setValor("disdes", disDes.setScale(2, RoundingMode.HALF_UP));
		perceptorBean.setValor("asisdes", asisDesc.setScale(2, RoundingMode.HALF_UP));
		disDes = null;
		asisDesc = null;

		// Ascendants are shared by dividing each amount by convivencia instead of using a
		// porEntero factor. Grade 2 with convivencia 2 adds 4500.
		List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
		int tamAsc = ascendientes.size();
		AscendienteBean a;
		BigDecimal disAsc = BigDecimal.ZERO;
		BigDecimal asisAsc = BigDecimal.ZERO;
		BigDecimal convivencia;
		for (int i = 0; i < tamAsc; i++){

			a = ascendientes.get(i);
			convivencia = new BigDecimal(a.getConvivencia());
			disca = a.getDiscapacidad();
			if (disca == 1){
				disAsc = disAsc.add(BD3000.divide(convivencia, 10, RoundingMode.HALF_UP));
			}
			else if (disca == 2){
				disAsc = disAsc.add(BD9000.divide(convivencia, 10, RoundingMode.HALF_UP));
			}

			if ((disca == 2) || (disca == 1 && a.isMovilidadReducida())){
				asisAsc = asisAsc.add(BD3000.divide(convivencia, 10, RoundingMode.HALF_UP));
			}

			a = null;
			convivencia = null;

		}
		ascendientes = null;
		// The sums keep ten decimals until this rounding: 9000 / 7 = 1285.7142857143 is stored as
		// 1285.71.
		perceptorBean.setValor("disas", disAsc.setScale(2, RoundingMode.HALF_UP));
		perceptorBean.setValor("asisas", asisAsc.setScale(2, RoundingMode.HALF_UP));
		// mdisdeas is the disability plus assistance minimum of descendants and ascendants
		// together.
		perceptorBean.setValor("mdisdeas", (perceptorBean.getValorAsBigDecimal("disdes")).add(perceptorBean.getValorAsBigDecimal("disas"))
		  .add(perceptorBean.getValorAsBigDecimal("asisdes")).add(perceptorBean.getValorAsBigDecimal("asisas")));
		disAsc = null;
		asisAsc = null;
	}

	// ---------------------------------------------
	// MINIMO POR DISCAPACIDAD DEL CONTRIBUYENTE
	// ---------------------------------------------
	private void minimoPorDiscapacidadDelContribuyente(PerceptorBean perceptorBean){

		// discaper 2 gives 9000, discaper 1 gives 3000 and anything else gives zero.
		Integer discaper = (Integer) perceptorBean.getValor("discaper");
		if (discaper == 2){
			perceptorBean.setValor("disper", BD9000);
		}
		else if (discaper == 1){
			perceptorBean.setValor("disper", BD3000);
		}
		else {
			perceptorBean.setValor("disper", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
		}

		// Assistance of 3000 for grade 2, or grade 1 with movilper. Grade 1 with movilper gives
		// mindisc 3000 + 3000 = 6000.
		if ((discaper == 2) || (discaper == 1 && (Boolean) perceptorBean.getValor("movilper"))
		){
			perceptorBean.setValor("asisper", BD3000);
		}
		else {
			perceptorBean.setValor("asisper", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
		}

		perceptorBean.setValor("mindisc",
						perceptorBean.getValorAsBigDecimal("disper").add(perceptorBean.getValorAsBigDecimal("asisper")));
	}

	// --------------------------------------------------------
	// MINIMO POR ASCENDIENTES MAYORES DE 65 AÑOS O DISCAPACITADOS
	// --------------------------------------------------------
	private void minimoPorAscendientesMayor65AniosODiscapacitados(PerceptorBean perceptorBean){
		// as65 accrues for every listed ascendant without an age test. validar rejects ascendants
		// under 65 without disability (R9023).
		BigDecimal as65 = BigDecimal.ZERO;// también discapacitados
		BigDecimal as75 = BigDecimal.ZERO;

		List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
		// A missing list is treated as empty, so both totals become zero.
		if (ascendientes == null){
			ascendientes = new ArrayList<AscendienteBean>();
		}
		int nD = ascendientes.size();

		AscendienteBean a;
		BigDecimal convivencia;
		int anioAsc;
		int edadAsc;
		for (int i = 0; i < nD; i++){
			a = ascendientes.get(i);
			convivencia = new BigDecimal(a.getConvivencia());
			as65 = as65.add(BD1150.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			anioAsc = a.getAnioNacimiento();
			edadAsc = 2023 - anioAsc;
			// Ascendants over 74 add 1400 more. One born in 1945 (age 78) with convivencia 2 adds
			// 575 + 700.
			if (edadAsc > 74){
				as75 = as75.add(BD1400.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			}

			a = null;
			convivencia = null;
		}
		ascendientes = null;
		perceptorBean.setValor("as65", as65.setScale(2, RoundingMode.HALF_UP));
		perceptorBean.setValor("as75", as75.setScale(2, RoundingMode.HALF_UP));
		perceptorBean.setValor("minas", perceptorBean.getValorAsBigDecimal("as65").add(perceptorBean.getValorAsBigDecimal("as75")));

		as65 = null;
		as75 = null;
	}

	// ------------------------------
	// MINIMO POR DESCENDIENTES MENORES DE 25 AÑOS
	// ------------------------------
	private void minimoPorDescendientesMenor25AniosODiscapacitados(PerceptorBean perceptorBean){
		// A missing list is treated as empty. Otherwise only its size is used, and the items come
		// from the sorted copy.
		List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");
		if (descendientes == null){
			descendientes = new ArrayList<DescendienteBean>();
		}
		int tamDesc = descendientes.size();
		descendientes = null;

		DescendienteBean d;
		int anioDesc;
		int anioAdop;
		BigDecimal porEntero;
		BigDecimal mindesg = BigDecimal.ZERO;
		BigDecimal mindes3 = BigDecimal.ZERO;
		for (int i = 0; i < tamDesc; i++){
			// The sorted list puts the earliest birth year first, so the oldest descendant gets
			// 2400 and the youngest the larger position amounts.
			d = (DescendienteBean) perceptorBean.getValor(DESCENDIENTES_ORDENADOS, i);
			anioDesc = d.getAnioNacimiento();
			porEntero = d.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;

			// The amount depends on position, not on age. Three porEntero children born in 2010,
			// 2015 and 2022 give 2400 + 2700 + 4000 = 9100.
			switch (i){
				case 0:
					mindesg = mindesg.add(BD2400.multiply(porEntero));
					break;
				case 1:
					mindesg = mindesg.add(BD2700.multiply(porEntero));
					break;
				case 2:
					mindesg = mindesg.add(BD4000.multiply(porEntero));
					break;
				default:
					mindesg = mindesg.add(BD4500.multiply(porEntero));
					break;
			}
			anioAdop = d.getAnioAdopcion();
			// The under-three extra applies when born after 2020, or when adopted after 2020 in or
			// after the birth year. In the example the 2022 child adds 2800, so mindes is 11900.
			if ((anioDesc > 2020
				)
					|| ((anioAdop >= anioDesc) && anioAdop > 2020)){
				mindes3 = mindes3.add(BD2800.multiply(porEntero));
			}
			d = null;
			porEntero = null;
		}
		perceptorBean.setValor("mindesg", mindesg.setScale(2, RoundingMode.HALF_UP));
		perceptorBean.setValor("mindes3", mindes3.setScale(2, RoundingMode.HALF_UP));
		mindesg = null;
		mindes3 = null;

		perceptorBean.setValor("mindes", perceptorBean.getValorAsBigDecimal("mindesg").add(perceptorBean.getValorAsBigDecimal("mindes3")));
	}

	// ------------------------------
	// MINIMO DEL CONTRIBUYENTE
	// ------------------------------
	private void minimoDelContribuyente(PerceptorBean perceptorBean){

		// Every perceptor gets the 5550 base minimum. Age adds 1150 over 64 and 1400 more over 74.
		perceptorBean.setValor("minper", BD5550);

		// Age is taken against 2023, as in validation. Born in 1950 means 73, which gives mincon
		// 5550 + 1150 = 6700.
		long edad = 2023 - (Integer) perceptorBean.getValor(ERR_ANOPER);
		if (edad > 64){
			perceptorBean.setValor("per65", BD1150);
		}
		else {
			perceptorBean.setValor("per65", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
		}
		if (edad > 74){
			perceptorBean.setValor("per75", BD1400);
		}
		else {
			perceptorBean.setValor("per75", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
		}

		perceptorBean.setValor("mincon",
						perceptorBean.getValorAsBigDecimal("minper").add(perceptorBean.getValorAsBigDecimal("per65"))
						  .add(perceptorBean.getValorAsBigDecimal("per75")));
		perceptorBean.escribirDesarrollo("MINCON = " + perceptorBean.getValorAsBigDecimal("minper")
		  + " + " + perceptorBean.getValorAsBigDecimal("per65") + " + " + perceptorBean.getValorAsBigDecimal("per75") + " = " + perceptorBean.getValor("mincon"));

		// mincon is capped at 8100 after the age amounts are added.
		if (perceptorBean.getValorAsBigDecimal("mincon").compareTo(BD8100) > 0){
			perceptorBean.setValor("mincon", BD8100);
		}
	}

	// ------------------------------
	// REDUCCIÓN POR SER DESEMPLEADO
	// ------------------------------
	private void reduccionPorSerDesempleado(PerceptorBean perceptorBean){
		// Only situper 3 gets desem, which enters redu and raises the exemption and limit
		// thresholds.
		if (((Integer) perceptorBean.getValor("situper")) == 3){
			perceptorBean.setValor("desem", BD1200);
		}
		else {
			perceptorBean.setValor("desem", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
		}
	}

	// ------------------------------
	// Reducción por tener más de dos descendientes
	// ------------------------------
	private void reduccionMasDe2Descendientes(PerceptorBean perceptorBean){
		// numdes counts every listed descendant, whatever the age or porEntero status, so three
		// entries of any kind trigger hijos.
		if ((Integer) perceptorBean.getValor("numdes") > 2){
			perceptorBean.setValor("hijos", BD600);
		}
		else {
			perceptorBean.setValor("hijos", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
		}
	}

	// ------------------------------
	// Reducción aplicable a pensionistas de la Seguridad Social o de clases pasivas
	// ------------------------------
	private void reduccionPensionistaDeLaSSOClasesPasivas(PerceptorBean perceptorBean){
		// Only situper 2 gets the pension reduction, which also raises the exemption and limit
		// thresholds.
		if (((Integer) perceptorBean.getValor("situper")) == 2){ // PENSIONISTA SS
			perceptorBean.setValor("pension", BD600);
		}
		else {
			perceptorBean.setValor("pension", new BigDecimal(0).setScale(2, RoundingMode.HALF_UP));
		}
	}

	// --------------------------------------------------
	// CÁLCULOS DE LOS GASTOS DEDUCIBLES CASILLAS DE DATOS ECONOMICOS
	// --------------------------------------------------
	private void calculosGastosDeducibles(PerceptorBean perceptorBean){

		// GASTOS GENERALES DEDUCIBLES: 2.000,00 euros
		perceptorBean.setValor("gastosgen", BD2000);

		// INCREMENTO DE GASTOS POR MOVILIDAD: 2.000,00 euros
		if ((Boolean) perceptorBean.getValor("movil")){
			// The mobility increase adds a second 2000 on top of the general 2000.
			perceptorBean.setValor("incregasmovil", BD2000);
		}
		else {
			perceptorBean.setValor("incregasmovil", BigDecimal.ZERO);
		}

		// INCREMENTO DE GASTOS POR DISCAPACIDAD DE TRABAJADORES ACTIVOS
		if ((Integer) perceptorBean.getValor("situper") == 1){
			// The disability increase applies only to active workers (situper 1).
			int discaper = (Integer) perceptorBean.getValor("discaper");

			// Grade 2, or grade 1 with movilper, gives 7750; grade 1 without movilper gives 3500.
			if ((discaper == 2) || (discaper == 1 && (Boolean) perceptorBean.getValor("movilper"))
					){
				perceptorBean.setValor("incregasdistra", BD7750);
			}
			else if (discaper == 1){
				perceptorBean.setValor("incregasdistra", BD3500);
			}
			else {
				perceptorBean.setValor("incregasdistra", new BigDecimal(0).setScale(2, RoundingMode.HALF_UP));
			}
		}
		else {
			perceptorBean.setValor("incregasdistra", BigDecimal.ZERO);
		}

		// OTROS GASTOS
		// GASTOS GENERALES DEDUCIBLES + INCREMENTOS
		perceptorBean.setValor(
						"otrosgastos",
						perceptorBean.getValorAsBigDecimal("gastosgen").add(perceptorBean.getValorAsBigDecimal("incregasmovil"))
						  .add(perceptorBean.getValorAsBigDecimal("incregasdistra")));
		perceptorBean.escribirDesarrollo("OTROS GASTOS = " + perceptorBean.getValorAsBigDecimal("gastosgen")
		+ " + " + perceptorBean.getValorAsBigDecimal("incregasmovil") + " + " + perceptorBean.getValorAsBigDecimal("incregasdistra")
		  + " = " + perceptorBean.getValor("otrosgastos"));

		// Si las retribuciones menos las cotizaciones son negativas, los otros gastos valen cero;
		// en otro caso no pueden superar esa diferencia
		BigDecimal valor = perceptorBean.getValorAsBigDecimal("retrib").
				subtract(perceptorBean.getValorAsBigDecimal("cotizaciones"));
		// otrosgastos may not exceed retrib - cotizaciones, and a negative difference zeroes it.
		// Retrib 3000 and cotizaciones 500 with 4000 of expenses leave 2500.
		if (valor.compareTo(BigDecimal.ZERO) < 0){
			perceptorBean.setValor("otrosgastos", BigDecimal.ZERO);
			perceptorBean.escribirDesarrollo("OTROS GASTOS = 0");
		}
		else if (perceptorBean.getValorAsBigDecimal("otrosgastos").compareTo(valor) > 0){
			perceptorBean.setValor("otrosgastos", valor);
			perceptorBean.escribirDesarrollo("OTROS GASTOS = " + perceptorBean.getValorAsBigDecimal("retrib") + " - "
			  + perceptorBean.getValorAsBigDecimal("cotizaciones")
			  + " = " + valor);
		}
		// GASTOS DEDUCIBLES TOTALES
		perceptorBean.setValor("gastos",
						perceptorBean.getValorAsBigDecimal("cotizaciones").add(perceptorBean.getValorAsBigDecimal("otrosgastos")));
		perceptorBean.escribirDesarrollo("GASTOS = " + perceptorBean.getValorAsBigDecimal("cotizaciones")
		+ " + " + perceptorBean.getValorAsBigDecimal("otrosgastos") + " = " + perceptorBean.getValor("gastos"));

	}

	// ------------------------------
	// RENDIMIENTO NETO DEL TRABAJO
	// ------------------------------
	private void rendimientoNetoTrabajo(PerceptorBean perceptorBean){
		// RNT = retribuciones - irregulares - cotizaciones, nunca negativo
		perceptorBean.setValor(
						"rnt",
						BigDecimal.ZERO.max(perceptorBean.getValorAsBigDecimal("retrib").subtract(perceptorBean.getValorAsBigDecimal("irregular1"))
						  .subtract(perceptorBean.getValorAsBigDecimal("irregular2")).subtract(perceptorBean.getValorAsBigDecimal("cotizaciones"))));
		// The stored rnt was floored at zero in the step above, so a negative result printed here
		// is stored as 0. Retrib 30000 with cotizaciones 2000 and no irregular income gives 28000.
		perceptorBean.escribirDesarrollo("RNT = " + perceptorBean.getValorAsBigDecimal("retrib") + " - " + perceptorBean.getValorAsBigDecimal("irregular1")
		+ " - " + perceptorBean.getValorAsBigDecimal("irregular2")+ " - " + perceptorBean.getValorAsBigDecimal("cotizaciones") + " = " + perceptorBean.getValor("rnt"));
	}

	// ------------------------------
	// REDUCCIÓN POR OBTENCIÓN DE RENDIMIENTOS DEL TRABAJO
	// ------------------------------
	private void reduccionPorObtencionDeRendimientosDelTrabajo(
					PerceptorBean perceptorBean){

		// DE CARÁCTER GENERAL (RED20)
		reduccionDeCaracterGeneral(perceptorBean);
	}

	// --------------------------------------------------
	// REDUCCIÓN DE CARÁCTER GENERAL (RED20)
	// --------------------------------------------------
	private void reduccionDeCaracterGeneral(PerceptorBean perceptorBean){
		// RED20 = 5565 - 1,5 * (RNT - 13115)
		BigDecimal red20;
		// rnt up to 13115 gets the full 5565. Above that the reduction tapers.
		if (perceptorBean.getValorAsBigDecimal("rnt").compareTo(BD13115) <= 0){
			perceptorBean.setValor("red20", BD5565);
			perceptorBean.escribirDesarrollo("RED20 = 5.565,00");

		}
		else if (perceptorBean.getValorAsBigDecimal("rnt").compareTo(BD16825) <= 0){
			// rnt 15000 gives 5565 - 1.5 * 1885 = 5565 - 2827.50 = 2737.50.
			red20 = BD5565.subtract(BD15.multiply(perceptorBean.getValorAsBigDecimal("rnt").subtract(BD13115)));
			// The result is rounded half up to cents before storing.
			perceptorBean.setValor("red20",
							new BigDecimal(red20.setScale(2, RoundingMode.HALF_UP).toString()));
			perceptorBean.escribirDesarrollo("RED20 = 5.565 - [1.5 * (" + perceptorBean.getValorAsBigDecimal("rnt") + " - "
							+ "13.115,00)] = " + perceptorBean.getValor("red20"));
		}
		else {
			// rnt above 16825 gets no reduction, which matches the zero the taper reaches at that
			// point.
			perceptorBean.setValor("red20", new BigDecimal(0).setScale(2, RoundingMode.HALF_UP));
			perceptorBean.escribirDesarrollo("RED20 = 0");
		}
	}

	// ------------------------------
	// RENDIMIENTO NETO REDUCIDO
	// ------------------------------
	private void rendimientoNetoReducido(PerceptorBean perceptorBean){

		// rntredu = rnt - otrosgastos - red20. Rnt 15000, otrosgastos 2000 and red20 2737.50 give
		// 10262.50.
		perceptorBean.setValor("rntredu", (perceptorBean.getValorAsBigDecimal("rnt").subtract(perceptorBean.getValorAsBigDecimal("otrosgastos")))
			  .subtract(perceptorBean.getValorAsBigDecimal("red20")));

		// Floored at zero, so the base built from it is never negative.
		perceptorBean.setValor("rntredu", perceptorBean.getValorAsBigDecimal("rntredu").max(BigDecimal.ZERO));
		perceptorBean.escribirDesarrollo("RNTREDU = "
		+ perceptorBean.getValorAsBigDecimal("rnt")
		+ " - "
		+ perceptorBean.getValorAsBigDecimal("otrosgastos")
		+ " - "
		+ perceptorBean.getValorAsBigDecimal("red20") + " = " + perceptorBean.getValor("rntredu"));
	}

	// ------------------------------
	// PerceptorBean
	// ------------------------------
	@Override
	public PerceptorBean createPerceptorBean(){
		// Returns a new empty PerceptorBeanImpl. The caller fills it before validar.
		return new PerceptorBeanImpl();
	}

	// ------------------------------
    // ------------------------------
    // Obtiene lista  errores
    // ------------------------------
    // ------------------------------
	@Override
	public List<ErrorValidacionBean> getErrores(PerceptorBean perceptorBean){
		// Collections.unmodifiableList gives a read-only view of the bean's list. Callers cannot
		// add to or remove from it, and later setErr calls show through it.
		return Collections.unmodifiableList(perceptorBean.getErr());
	}
	
	// --------------------------------------------------------------
	// Cálculo y cómputo de descendientes
	// --------------------------------------------------------------
	private void calculoYComputoDeDescendientes(PerceptorBean perceptorBean){
		// The counters go to numdes* keys for later steps and the display. numDesc increases for
		// every descendant.
		int numDesc = 0;
		int numDes3 = 0;
		int numDes325 = 0;
		int numDes3En = 0;
		int numDes325En = 0;
		int numDesMas3 = 0;
		int numDesMas3En = 0;
		int numDes3365 = 0;
		int numDes3365En = 0;
		int numDescMov = 0;
		int numDes65 = 0;
		int numDes65En = 0;
		int numDescMovEn = 0;
		
		DescendienteBean descendiente;
		
		// Sorting runs first so the position-based counts and comhijo labels follow birth order,
		// and so DESCENDIENTES_ORDENADOS is ready for calcular.
		ordenarDescendientes(perceptorBean);
		
		List<DescendienteBean> descendientesOrdenados = (List<DescendienteBean>) perceptorBean.getValor(DESCENDIENTES_ORDENADOS);
		String comhijo1 = "";
		String comhijo2 = "";
		String comhijo3 = "";
		
		int nD = descendientesOrdenados.size();
		
		for (int i = 0; i < nD; i++){
			descendiente = descendientesOrdenados.get(i);
			int anioDesc = descendiente.getAnioNacimiento();
			int edadDesc = 2023 - anioDesc;
			int anioAdop = descendiente.getAnioAdopcion();
			BigDecimal porEntero = descendiente.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;
			int disca = descendiente.getDiscapacidad();

			numDesc++;
			// A descendant aged 3 or more and not adopted after 2020 (anioAdop 0 counts) goes to
			// numDes325, if under 25 or disabled. Anyone else goes to numDes3. Born 2021 gives age
			// 2 and numDes3. Born 2010 and adopted 2022 also goes to numDes3. Born 1995 without
			// disability goes to neither.
			if (edadDesc >= 3 && anioAdop <= 2020){
				if ((edadDesc >= 3 && edadDesc < 25) || (edadDesc >= 25 && disca != 0)){
					numDes325++;
					if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0){
						numDes325En++;
					}
				}
			}
			else {
				numDes3++;
				if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0){
					numDes3En++;
				}
			}
			// Cómputo de los tres primeros descendientes según el orden
			switch (numDesc){
				// Only the first three sorted descendants get a comhijo label. From the fourth on
				// they are counted in numDesMas3, and in numDesMas3En when porEntero.
				case 1:
					comhijo1 = (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0 ? POR_ENTERO : POR_MITAD);
					break;
				case 2:
					comhijo2 = (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0 ? POR_ENTERO : POR_MITAD);
					break;
				case 3:
					comhijo3 = (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0 ? POR_ENTERO : POR_MITAD);
					break;
				default:
					numDesMas3++;
					if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0){
						numDesMas3En++;
					}
					break;
			}
			// Grade 1 counts in numDes3365 and, with reduced mobility, in numDescMov. Grade 2
			// counts in numDes65. Each has an "En" variant for porEntero descendants.
			if (disca == 1){
				numDes3365++;
				if (descendiente.isMovilidadReducida()){
					numDescMov++;
				}
				if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0){
					numDes3365En++;
					if (descendiente.isMovilidadReducida()){
						numDescMovEn++;
					}
				}
			}
			else if (disca == 2){
				numDes65++;
				if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0){
					numDes65En++;
				}
			}
			descendiente = null;
			porEntero = null;
		}

		
		descendientesOrdenados = null;

		// numdes is read by validar (R9014), reduccionMasDe2Descendientes and the exemption and
		// limit lookups.
		perceptorBean.setValor("numdes", numDesc);
		perceptorBean.setValor("numdes3", numDes3);
		perceptorBean.setValor("numdes325", numDes325);
		perceptorBean.setValor("numdesmas3", numDesMas3);
		perceptorBean.setValor("numdesmas3en", numDesMas3En);
		perceptorBean.setValor("numdes325en", numDes325En);
		perceptorBean.setValor("numdes3en", numDes3En);
		perceptorBean.setValor("numdes3365", numDes3365);
		perceptorBean.setValor("numdes3365en", numDes3365En);
		perceptorBean.setValor("numdesmov", numDescMov);
		perceptorBean.setValor("numdesmoven", numDescMovEn);

		perceptorBean.setValor("numdes65", numDes65);
		perceptorBean.setValor("numdes65en", numDes65En);
		perceptorBean.setValor("comhijo1", comhijo1);
		perceptorBean.setValor("comhijo2", comhijo2);
		perceptorBean.setValor("comhijo3", comhijo3);
	}

	// -------------------------------------------------------------
	// Cálculo y cómputo de ascendientes
	// -------------------------------------------------------------
	private void calculoYComputoDeAscendientes(PerceptorBean perceptorBean){
		int numAsc = 0;
		int numAs65A = 0;
		int numAs65AEn = 0;
		int numAs75A = 0;
		int numAs75AEn = 0;
		int numAs3365 = 0;
		int numAs3365En = 0;
		int numAs65 = 0;
		int numAs65En = 0;
		int numAsMov = 0;
		int numAsMovEn = 0;
		
		AscendienteBean ascendiente;
		
		List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");

		int nD = ascendientes.size();
		
		for (int i = 0; i < nD; i++){
			ascendiente = ascendientes.get(i);
			BigDecimal convivencia = new BigDecimal(ascendiente.getConvivencia());
			// Age against 2023: over 74 counts in numAs75A. 65 to 74, or any age with disability,
			// counts in numAs65A. A convivencia of exactly 1 also counts in the "En" variant.
			int edadAs = 2023 - ascendiente.getAnioNacimiento();
			int disca = ascendiente.getDiscapacidad();

			numAsc++;
			if (edadAs > 74){
				numAs75A++;
				if (convivencia.intValue() == 1){
					numAs75AEn++;
				}
			}
			else if (edadAs <= 74 && edadAs > 64 || edadAs <= 64 && disca != 0){
				numAs65A++;
				if (convivencia.intValue() == 1){
					numAs65AEn++;
				}
			}

			// Disability counters follow the same grade split as for descendants, with convivencia
			// 1 in place of porEntero.
			if (disca == 1){
				numAs3365++;
				if (convivencia.intValue() == 1){
					numAs3365En++;
				}
				if (ascendiente.isMovilidadReducida()){
					numAsMov++;
					if (convivencia.intValue() == 1){
						numAsMovEn++;
					}
				}
			}
			else if (disca == 2){
				numAs65++;
				if (convivencia.intValue() == 1){
					numAs65En++;
				}
			}
			ascendiente = null;
			convivencia = null;
		}
		ascendientes = null;

		perceptorBean.setValor("numas", numAsc);
		perceptorBean.setValor("numas65a", numAs65A);
		perceptorBean.setValor("numas65aen", numAs65AEn);
		perceptorBean.setValor("numas75a", numAs75A);
		perceptorBean.setValor("numas75aen", numAs75AEn);
		perceptorBean.setValor("numas3365", numAs3365);
		perceptorBean.setValor("numas3365en", numAs3365En);
		perceptorBean.setValor("numas65", numAs65);
		perceptorBean.setValor("numas65en", numAs65En);
		perceptorBean.setValor("numasmov", numAsMov);
		perceptorBean.setValor("numasmoven", numAsMovEn);
	}

	// Establece si se marca el booleano de regularización de los datos
	// generales del perceptor: true si alguna causa está marcada
	private void setRegularizacion(PerceptorBean perceptorBean){

		// causa[0] is never consulted, and the loop stops at the first marked cause. Validar
		// relies on the flag stored here.
		boolean[] causa = (boolean[]) perceptorBean.getValor("causa");
		// Asumimos que todas pueden marcarse juntas. De ser incompatibles
		// se invalidará después

		boolean regularizacion = false;
		for (int i = 1; i < causa.length; i++){
			// Each flag is read through getValor("causa", i) as a Boolean, not from the array
			// fetched above.
			if ((Boolean) perceptorBean.getValor("causa", i)){
				regularizacion = true;
				break;
			}
		}
		perceptorBean.setValor("regularizacion", regularizacion);
	}

	// Validación de los caracteres del NIF
	private boolean validaNifMayus(String nif){
		
		// Every character must be an upper-case letter A to Z or a digit, so "12345678z" fails. An
		// empty string passes, which is why callers test emptiness first.
		int length = nif.length();
		for (int i = 0; i < length; i++){
			if (VALIDOSNIF.indexOf(nif.charAt(i)) == -1){
				return false;
			}
		}
		return true;
	}
		
	protected void ordenarDescendientes(PerceptorBean perceptorBean){
		// DESCENDIENTES_ORDENADOS must already hold a list in the bean, because it is cleared and
		// refilled in place.
		List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor(ERR_DESCENDIENTES);
		List<DescendienteBean> descendientesOrdenados = (List<DescendienteBean>) perceptorBean.getValor(DESCENDIENTES_ORDENADOS);
		descendientesOrdenados.clear();
		// The list is padded to the source size first, because Collections.copy needs a
		// destination at least as long as the source.
		descendientesOrdenados.addAll(Collections.nCopies(descendientes.size(), perceptorBean.createDescendienteBean()));
		
		Collections.copy(descendientesOrdenados, descendientes);
		
		// Collections.sort is stable, so descendants born in the same year keep their input order.
		// Ascending years put the oldest first.
		Collections.sort(descendientesOrdenados,new Comparator<DescendienteBean>()
		{

			@Override
			public int compare(DescendienteBean o1, DescendienteBean o2) {
				int n1=o1.getAnioNacimiento();
				int n2=o2.getAnioNacimiento();
				return n1-n2;
			}

		});

		// Stored back under the same key so later index lookups find the sorted order.
		perceptorBean.setValor(DESCENDIENTES_ORDENADOS, descendientesOrdenados);
		descendientes = null;
		descendientesOrdenados = null;		
	}
	
	
	
	@Override
	public boolean avisoMonoparental(PerceptorBean perceptorBean){
		
		// Reads the unsorted input list, so the first descendant that matches decides the result.
		List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor(ERR_DESCENDIENTES);
		
		int nD = descendientes.size();
		DescendienteBean d;
		int disca;
		int anioDesc;
		
		for (int i = 0; i < nD; i++){
				d = descendientes.get(i);
				anioDesc = d.getAnioNacimiento();
				disca = d.getDiscapacidad();

				// Any descendant born after 2005, or born in 2005 or earlier with discapacidad 2,
				// returns false at once. true needs all descendants to be born in 2005 or earlier
				// without grade 2, and an empty list also returns true.
				if (anioDesc > 2005){
					return false;
				}
				else if (anioDesc <= 2005){ // nacido en 2005 o antes: sin aviso si tiene discapacidad tipo 2
					if (disca == 2){
						return false;
					}							
				}				
			}
		d = null;
		descendientes = null;
		return true;
	}

	@Override
	public boolean avisoTipoA(PerceptorBean perceptorBean){
		BigDecimal tipoACalculado;
		BigDecimal porcentajeTipoA;
		BigDecimal diferencia;
		
		// Applies only with regularization and none of causes 9, 10 or 11.
		if (!((Boolean) perceptorBean.getValor("regularizacion"))){ 
			return false;															
		}
		else {
			boolean[] causa = (boolean[]) perceptorBean.getValor("causa");
			if (!causa[9] && !causa[11] && !causa[10]){
				// The rate actually applied so far is retenido / percibido, truncated to four
				// decimals: 1500 / 10000 = 0.1500.
				tipoACalculado = perceptorBean.getValorAsBigDecimal("retenido").
								divide( perceptorBean.getValorAsBigDecimal("percibido"), 10, RoundingMode.HALF_UP).setScale(4, RoundingMode.DOWN);
				
				// tipoa is a percentage, so it is divided by 100 to compare in the same unit: 16
				// becomes 0.16, a difference of 0.01.
				porcentajeTipoA = perceptorBean.getValorAsBigDecimal("tipoa").
								divide(BigDecimal.valueOf(100));				
	 			diferencia = porcentajeTipoA.subtract(tipoACalculado).abs(); 
	 			int resultado = PerceptorBeanTipos.MARGEN_ERROR_TIPO.compareTo(diferencia);
	 			
					diferencia = null;
					tipoACalculado = null;
				
				// Returns true only when the difference exceeds
				// PerceptorBeanTipos.MARGEN_ERROR_TIPO. A difference equal to the margin gives
				// false.
				return (resultado != 0 && resultado <= 0);		
			}
			else {
				return false;
			}
		}		
	}

	@Override
	public boolean avisosBaseA(PerceptorBean perceptorBean){
		// A warning is raised when regularizing under causes 1 to 8 only with a previous base of
		// zero.
		if (!((Boolean) perceptorBean.getValor("regularizacion"))){
			return false;
		}
		else {
			boolean[] causa = (boolean[]) perceptorBean.getValor("causa");
			if (!causa[11] &&
							(!causa[10]) && (!causa[9])
							&& perceptorBean.getValorAsBigDecimal("basea").compareTo(BigDecimal.ZERO) == 0){
				return true;
			}
			else {
				return false;
			}
		}
	}

	@Override
	public boolean avisosRetribA(PerceptorBean perceptorBean){
		if ((Boolean) perceptorBean.getValor("regularizacion")){
			// A warning is raised under cause 11 when current retribution is below what was
			// already paid.
			if ((Boolean) perceptorBean.getValor("causa", 11)
							&& perceptorBean.getValorAsBigDecimal("retrib").compareTo(perceptorBean.getValorAsBigDecimal("percibido")) < 0){
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}
	
	@Override
	public boolean validarPostCalculos(PerceptorBean perceptorBean){
		// Must run after calcular, because it compares the computed base, minperfa and minopago
		// with the previous-period inputs.
		boolean[] causa = (boolean[]) perceptorBean.getValor("causa");
		// Causa 1 Cambio en bases
		if (causa[1]){
			// compareTo ignores scale, so a base of 100.0 equals a basea of 100.00 and still
			// counts as unchanged.
			if (perceptorBean.getValorAsBigDecimal("base").compareTo(perceptorBean.getValorAsBigDecimal("basea")) == 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9083"
				, "De los datos introducidos no se desprende que se hayan producido variaciones en "
				+ "la base para determinar el tipo de retenci\u00f3n, lo cual es incompatible con la causa de regularizaci\u00f3n consignada.", ERR_BASEA, -1));
			}
		}
		// Causa 2: Cambio en mínimo personal y familiar
		if (causa[2]){
			// Cause 2 with an unchanged minperfa raises R9084.
			if (perceptorBean.getValorAsBigDecimal("minperfa").compareTo(perceptorBean.getValorAsBigDecimal("minperfaa")) == 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9084"
				, "De los datos introducidos no se desprende que se hayan producido "
				+ "variaciones en el m\u00ednimo personal y familiar para determinar el tipo de retenci\u00f3n, lo cual es incompatible con "
								+ "la causa de regularizaci\u00f3n consignada.", ERR_MINPERFAA, -1));
			}		
		}
		// Con importe de la minoración anterior, la minoración calculada no puede ser negativa
		if (((Boolean) perceptorBean.getValor("regularizacion")) && perceptorBean.getValorAsBigDecimal("minopagoa").compareTo(BigDecimal.ZERO) != 0){
			// A negative minopago comes from the cause 10 subtraction in regularizacion when the
			// cut exceeds the previous minoration.
			if (perceptorBean.getValorAsBigDecimal("minopago").compareTo(BigDecimal.ZERO) < 0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9085"
				, "La cantidad consignada en importe de la minoraci\u00f3n por pagos de "
				+ "pr\u00e9stamos para la vivienda determinado antes de la regularizaci\u00f3n es incorrecta.", ERR_MINOPAGOA, -1));
			}		
		}
		
		// Nothing in this method clears the list, so errors already recorded on the bean also make
		// it return false.
		return (perceptorBean.getErr().isEmpty());
	}
	
	@Override
	public String getVersion(){
		String version;
		Properties prop = new Properties();
		try {
			// Reads the properties resource from that classpath path. An IOException is swallowed,
			// which leaves the properties empty.
			prop.load(getClass().getResourceAsStream(
							"/WEB-INF/R230/modelo.properties"));
		}
		catch (IOException e) {
			// Si no se puede leer, la versión queda sin valor
		}
		// Asignación de las propiedades leídas
		version = prop.getProperty("version.mc");
		// null when the version.mc property is missing.
		return version;
	}

	/**
	 * @see es.selbezo.pret.c200.c230.api.srv.CalculoRetencionesSrv#createPerceptorBeanFromJson(java.lang.String)
	 */
	@Override
	public PerceptorBean createPerceptorBeanFromJson(String perceptorJson){
		// TYPE ADAPTER
		class AscendienteAdapter extends TypeAdapter<AscendienteBean>{
			/**
			 * Each ascendant object is read field by field. Missing fields stay 0 or false, and
			 * unknown names are skipped with skipValue.
			 */
			@Override
			public AscendienteBean read(JsonReader reader) throws IOException{
				// A JSON null becomes a null list element instead of an empty bean.
				if (reader.peek() == JsonToken.NULL){
					reader.nextNull();
					return null;
				}
				String name;
				int anioNacimiento = 0;
				int convivencia = 0;
				int discapacidad = 0;
				boolean movilidadReducida = false;
				reader.beginObject();
				while (reader.hasNext()){
					name = reader.nextName();
					if ("anioNacimiento".equals(name)){
						anioNacimiento = reader.nextInt();
					}
					else if ("convivencia".equals(name)){
						convivencia = reader.nextInt();
					}
					else if ("discapacidad".equals(name)){
						discapacidad = reader.nextInt();
					}
					else if ("movilidadReducida".equals(name)){
						movilidadReducida = reader.nextBoolean();
					}
					else {
						reader.skipValue();
					}
				}

				reader.endObject();
				// Built through the AscendienteBeanImpl constructor, not by reflection, so only
				// the four listed fields are taken from the JSON.
				return new AscendienteBeanImpl(anioNacimiento, convivencia,
								discapacidad, movilidadReducida);
			}

			/**
			 * write does nothing, so this Gson instance is meant only for reading.
			 */
			@Override
			public void write(JsonWriter arg0, AscendienteBean arg1)
							throws IOException{
				// Solo se usa para lectura
			}
		}
		// TYPE ADAPTER
		class DescendienteAdapter extends TypeAdapter<DescendienteBean>{
			/**
			 * Same pattern for descendants. A missing porEntero defaults to false, and a missing
			 * anioAdopcion to 0, which the code treats as no adoption.
			 */
			@Override
			public DescendienteBean read(JsonReader reader) throws IOException{
				if (reader.peek() == JsonToken.NULL){
					reader.nextNull();
					return null;
				}
				String name;
				int anioNacimiento = 0;
				int anioAdopcion = 0;
				boolean porEntero = false;
				int discapacidad = 0;
				boolean movilidadReducida = false;
				reader.beginObject();
				while (reader.hasNext()){
					name = reader.nextName();
					if ("anioNacimiento".equals(name)){
						anioNacimiento = reader.nextInt();
					}
					else if ("anioAdopcion".equals(name)){
						anioAdopcion = reader.nextInt();
					}
					else if ("porEntero".equals(name)){
						porEntero = reader.nextBoolean();
					}
					else if ("discapacidad".equals(name)){
						discapacidad = reader.nextInt();
					}
					else if ("movilidadReducida".equals(name)){
						movilidadReducida = reader.nextBoolean();
					}
					else {
						reader.skipValue();
					}
				}
				reader.endObject();
				return new DescendienteBeanImpl(anioNacimiento, anioAdopcion,
								porEntero, discapacidad, movilidadReducida);
			}

			@Override
			public void write(JsonWriter arg0, DescendienteBean arg1)
							throws IOException{
				// Solo se usa para lectura
			}
		}

		// The adapters are registered on the interface types, so bean fields typed as
		// AscendienteBean or DescendienteBean, including list elements, use them.
		Gson gson = new GsonBuilder()
						.registerTypeAdapter(DescendienteBean.class,
										new DescendienteAdapter())
						.registerTypeAdapter(AscendienteBean.class,
										new AscendienteAdapter()).create();
		// The remaining PerceptorBeanImpl fields are filled by Gson's default reflective binding.
		return gson.fromJson(perceptorJson, PerceptorBeanImpl.class);
	}
	
	/**
	 * Validaci&oacute;n de campos alfab&eacute;ticos de la AEAT
	 */
	public static boolean esAlfabeticoAEAT(String sCadena){
		// Each character must pass the extended alphabetic test. A null string throws inside the
		// try and returns false, and an empty string returns true.
		try {
			for (int i = 0; i < sCadena.length(); i++){
				if (!esAlfabeticoAEAT(sCadena.charAt(i), true)){
					return false;
				}
			}
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	public static boolean esAlfabeticoAEAT(char c, boolean admitirExtendido){
		try {
			// The extended set adds lower-case letters (tested on the char's low byte) plus ç, ñ
			// and the listed accented vowels. Without it only the base set below is accepted.
			if (admitirExtendido){
				if (((byte) c >= 97 && (byte) c <= 122))
					return true; // 97-'a', 122-'z'
				else if (c == 'ç')
					return true; // Ascii 135 ('ç')
				else if (c == 'ñ')
					return true; // Ascii 164 ("ñ")
				else if (c == 'á' || c == 'Á' || c == 'À' || c == 'à' || c == 'ä'
								|| c == 'Ä')
					return true; // 160 (á), 181 (Á), 183 (À), 133 (à), 132 (ä)
				else if (c == 'é' || c == 'É' || c == 'È' || c == 'è' || c == 'ë'
								|| c == 'Ë')
					return true; // 130 (é), 144 (É), 212 (È), 138 (è), 137
										// (ë)
				else if (c == 'í' || c == 'Í' || c == 'Ì' || c == 'ì' || c == 'ï'
								|| c == 'Ï')
					return true; // 161 (í), 214 (Í), 222 (Ì), 141 (ì), 139 (ï)
				else if (c == 'ó' || c == 'Ó' || c == 'Ò' || c == 'ò' || c == 'ö'
								|| c == 'Ö')
					return true; // 162 (ó), 224 (Ó), 227	(Ò), 149 (ò), 148 (ö)
				else if (c == 'ú' || c == 'Ú' || c == 'Ù' || c == 'ù' || c == 'ü'
								|| c == 'Ü')
					return true; // 163 (ú), 233 (Ú), 235	(Ù), 151 (ù), 129 (ü)
			}
			// The base set is upper-case letters, Ñ, Ç, space and the punctuation - ' . , : _ ( )
			// &. Digits are not included, so a natural-person name containing "2" fails R9004.
			if (esAlfabetico(c))
				return true; // 'A' a 'Z'
			else if (c == 'Ñ')
				return true; // Ascii 165 ("Ñ")
			else if (c == 'Ç')
				return true; // Ascii 128
			else if (c == '-')
				return true;
			else if (c == ' ')
				return true;
			else if (c == '\'')
				return true;
			else if (c == '.')
				return true;
			else if (c == ',')
				return true;
			else if (c == ':')
				return true;
			else if (c == '_')
				return true;
			else if (c == '(')
				return true;
			else if (c == ')')
				return true;
			else if (c == '&')
				return true;
			// Any other character, including digits, ';' and '/', is rejected.
			return false;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	public static boolean esAlfabetico(char c){
		// Upper-case test by the char's low byte falling between 65 and 90.
		return ascii65a90(c); // 65-'A', 90-'Z'
	}

	private static boolean ascii65a90(char c){
		// The cast keeps only the low 8 bits of the char before the range test.
		return ((byte) c >= 65 && (byte) c <= 90); // 65-'A', 90-'Z'
	}
	
	/**
	 * Validaci&oacute;n de campos alfanumerico de la AEAT
	 */
	public static boolean esAlfanumericaAEAT(String sCadena){
		// Same loop as esAlfabeticoAEAT(String), using the alphanumeric set. Null returns false
		// and empty returns true.
		int i = 0;
		try {
			while (i < sCadena.length()){
				if (esAlfanumericaAEAT(sCadena.charAt(i))){
					i++;
				}
				else {
					return false;
				}
			}
			return true;
		}
		catch (Exception Ex) {
			return false;
		}
	}
	
	public static boolean esAlfanumericaAEAT(char c){
		try {
			// Accepts the extended alphabetic set plus digits, ';' and '/'. This wider set is what
			// non-natural-person names are held to in validar.
			if (esAlfabeticoAEAT(c, true)){
				return true;
			}
			else if (esNumerica(c)){
				return true;
			}
			else if (c == ';')
				return true; // Ascii 59
			else if (c == '/')
				return true; // 47
			return false;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Validacion de numerica
	 * 
	 * @param c
	 * @return booleano
	 */
	public static boolean esNumerica(char c) {
		// Digit test by the char's low byte falling between 48 and 57.
		return ascii48a57(c); // 48-'0', 57-'9'
	}

    /**
     * The same byte cast as ascii65a90, applied to the digit range.
     */
    private static boolean ascii48a57(char c) {
		return ((byte) c >= 48 && (byte) c <= 57); // 48-'0', 57-'9'
	}
}
