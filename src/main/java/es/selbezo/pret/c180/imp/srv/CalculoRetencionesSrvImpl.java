/*
 * Validates and computes a yearly income-tax withholding for one payee held in a PerceptorBean
 * key/value store, writing each intermediate figure back into that bean. validar derives counts of
 * relatives, a birth-year-sorted descendant list and the regularizacion flag, then adds coded
 * errors and returns whether the error list is empty. calcular runs a fixed chain of private
 * steps, each reading keys that earlier steps wrote: expenses, net income, family minimum, scaled
 * quota, rate and annual amount, and, when regularizing, a rate for the remaining pay.
 * validarPostCalculos and the aviso methods check those results, and createPerceptorBeanFromJson
 * reads a bean through Gson.
 */
package es.selbezo.pret.c180.imp.srv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import es.selbezo.pret.c181.api.bean.AscendienteBean;
import es.selbezo.pret.c181.api.bean.DescendienteBean;
import es.selbezo.pret.c181.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c181.api.bean.PerceptorBean;
import es.selbezo.pret.c181.api.bean.PerceptorBeanTipos;
import es.selbezo.pret.c180.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c181.imp.bean.AscendienteBeanImpl;
import es.selbezo.pret.c181.imp.bean.DescendienteBeanImpl;
import es.selbezo.pret.c181.imp.bean.ErrorValidacionBeanImpl;
import es.selbezo.pret.c181.imp.bean.PerceptorBeanImpl;
import es.selbezo.pret.c200.util.ValidaNif;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/*##############################################################################
 ##
 ##  FICHERO: CalculoRetencionesSrvImpl.java
 ##  DESCRIPCIÓN:
 ##		Implementación de CalculoRetencionesSrv
 ##
################################################################################ */
public class CalculoRetencionesSrvImpl implements CalculoRetencionesSrv
{
	private static final long serialVersionUID = 1L;
	
	/* Mensajes de validación */
	private static final String REGULARIZACION_CONSIGNADA = "regularización consignada.";
	private static final String REGULARIZACION_INCOMPATIBLES_ENTRE_SI = "Ha seleccionado causas de regularización incompatibles entre sí.";
	
	/**
	 * Only uppercase ASCII letters and digits pass validaNifMayus. Any lowercase letter, space,
	 * hyphen or accented character in a NIF makes it return false, which raises R9002, R9006 or
	 * R9016.
	 */
	public static final String VALIDOSNIF = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/**
	 * Threshold for the housing-loan rules: validar rejects presviv when retrib is at or above it,
	 * and minopago is only granted strictly below it. Two percent of it is 660.144, rounded half
	 * up to 660.14, which is the cap quoted in the R9044 message and applied again in
	 * regularizacion.
	 */
	private static final BigDecimal LIMITE_33007_CON_20 = new BigDecimal("33007.20");

	/**
	 * The cuota cap applies only when retrib is at most LIMITE_22000. The cap is LIMITE times the
	 * part of retrib above an amount that depends on the family situation, so retrib 20000 over
	 * 12000 gives (20000 - 12000) × 0.43 = 3440.
	 */
	private static final BigDecimal LIMITE_22000 = new BigDecimal("22000.00");
	private static final BigDecimal LIMITE = new BigDecimal("0.43");
	/**
	 * Two-percent factor behind every loan-payment figure: 0.02 × retrib in
	 * aplicacionReduccionPagoPrestamos, 0.02 × a pay difference in regularizacion, and the 2%
	 * limits on minopagoa in validar.
	 */
	private static final BigDecimal CERODOS = new BigDecimal("0.02");

	/**
	 * Fixed amounts named after their value. Their role comes from the methods that use them, for
	 * example BD5550 as minper, BD2000 as gastosgen, BD600 for pension and hijos, and BD3000 and
	 * BD9000 as disability amounts.
	 */
	private static final BigDecimal BD1200 = new BigDecimal("1200.00");
	private static final BigDecimal BD600 = new BigDecimal("600.00");
	private static final BigDecimal BD030 = new BigDecimal("0.30");
	private static final BigDecimal BD90000 = new BigDecimal("90000.00");
	private static final BigDecimal BD5550 = new BigDecimal("5550.00");
	private static final BigDecimal BD2000 = new BigDecimal("2000.00");
	private static final BigDecimal BD1400 = new BigDecimal("1400.00");
	private static final BigDecimal BD8100 = new BigDecimal("8100.00");
	private static final BigDecimal BD11250 = new BigDecimal("11250.00");
	private static final BigDecimal BD3700 = new BigDecimal("3700.00");
	private static final BigDecimal BD14450 = new BigDecimal("14450.00");
	private static final BigDecimal BD115625 = new BigDecimal("1.15625");
	private static final BigDecimal BD7750 = new BigDecimal("7750.00");
	private static final BigDecimal BD3500 = new BigDecimal("3500.00");
	private static final BigDecimal BD1150 = new BigDecimal("1150.00");
	private static final BigDecimal BD2400 = new BigDecimal("2400.00");
	private static final BigDecimal BD2700 = new BigDecimal("2700.00");
	private static final BigDecimal BD4000 = new BigDecimal("4000.00");
	private static final BigDecimal BD4500 = new BigDecimal("4500.00");
	private static final BigDecimal BD2800 = new BigDecimal("2800.00");
	private static final BigDecimal BD9000 = new BigDecimal("9000.00");
	private static final BigDecimal BD3000 = new BigDecimal("3000.00");
	private static final BigDecimal BD1980 = new BigDecimal("1980.00");
	private static final BigDecimal BD2 = new BigDecimal("2.00");
	/**
	 * Income ceilings that depend on situfam and numdes, each increased by pension and desem. They
	 * serve both the exemption test in rendimientosExentosDeRetencion and the cuota cap in
	 * rendimientosSujetosARetencion. BD17138 is also the outer bound that is checked first for
	 * exemption.
	 */
	private static final BigDecimal BD17138 = new BigDecimal("17138.00");
	private static final BigDecimal BD14266 = new BigDecimal("14266.00");
	private static final BigDecimal BD15803 = new BigDecimal("15803.00");
	private static final BigDecimal BD13696 = new BigDecimal("13696.00");
	private static final BigDecimal BD14985 = new BigDecimal("14985.00");
	private static final BigDecimal BD12000 = new BigDecimal("12000.00");
	private static final BigDecimal BD12607 = new BigDecimal("12607.00");
	private static final BigDecimal BD13275 = new BigDecimal("13275.00");
	/**
	 * Bracket bounds, rates and accumulated amounts of the progressive scale in escala. Each
	 * accumulated amount equals the tax at the top of the lower bracket: 12450 × 0.19 = 2365.50,
	 * and 2365.50 + 7750 × 0.24 = 4225.50. The scale therefore has no jump between brackets.
	 */
	private static final BigDecimal BD12450 = new BigDecimal("12450.00");
	private static final BigDecimal BD019 = new BigDecimal("0.19");
	private static final BigDecimal BD20200 = new BigDecimal("20200.00");
	private static final BigDecimal BD236550 = new BigDecimal("2365.50");
	private static final BigDecimal BD024 = new BigDecimal("0.24");
	private static final BigDecimal BD60000 = new BigDecimal("60000.00");
	private static final BigDecimal BD872550 = new BigDecimal("8725.50");
	private static final BigDecimal BD045 = new BigDecimal("0.45");
	private static final BigDecimal BD1790150 = new BigDecimal("17901.50");
	private static final BigDecimal BD35200 = new BigDecimal("35200.00");
	private static final BigDecimal BD42255 = new BigDecimal("4225.50");
	private static final BigDecimal BD037 = new BigDecimal("0.37");

	/**
	 * Texts stored in comhijo1 to comhijo3 for the first three sorted descendants, chosen by
	 * whether isPorEntero is true.
	 */
	private static final String POR_MITAD = "Por mitad";
	private static final String POR_ENTERO = "Por entero";

	/**
	 * Bean key of the descendant list sorted by birth year. ordenarDescendientes fills it and the
	 * minimum calculations read it by index, so index 0 is the earliest-born descendant.
	 */
	private static final String DESCENDIENTES_ORDENADOS = "descendientesOrdenados";

	/**
	 * Field keys attached to validation errors so the caller can point at the offending input. The
	 * last argument of ErrorValidacionBeanImpl is -1 for a plain field, and a list index or a
	 * cause number otherwise.
	 */
	private static final String ERR_RETRIBA = "retriba";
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

	/**
	 * Derives the counts and flags that later checks and calcular need, then runs every check
	 * without stopping at the first failure, so one call can add many errors. desdeFichero only
	 * changes the code and text chosen for a missing birth year or percibido. Returns true only
	 * when the bean's error list is empty at the end, which also counts errors already present
	 * before the call.
	 */
	@SuppressWarnings("static-method")
	public boolean validar(final PerceptorBean perceptorBean, final boolean desdeFichero)
	{		
		/** CALCULO DEL NÚMERO DE DESCENDIENTES*/
		calculoYComputoDeDescendientes(perceptorBean);

		/** CALCULO DE ASCENDIENTES*/
		calculoYComputoDeAscendientes(perceptorBean);

		/** REGULARIZACION */
		setRegularizacion(perceptorBean);

		/** PERSONA FISICA Y NIF ************************************************/
		if(perceptorBean.getErr()==null){
			// The list is only reset when getErr returns null. An existing list keeps whatever it
			// holds, and that content affects the final isEmpty result.
			perceptorBean.borrarErr();	
		}

		// One ValidaNif instance serves the retenedor, perceptor and spouse checks. isOk is read
		// right after each checkNif call, so it reflects the NIF just checked.
		final ValidaNif vln = new ValidaNif();

		String nifRet = (String) perceptorBean.getValor("nifret");
		// checkNif runs before the blank test, so resul is set even for an empty NIF, and the
		// retenedor name check below uses this resul whichever branch fires. The branches are
		// exclusive, so at most one NIF error is added for the retenedor.
		int resul = vln.checkNif(nifRet);
		if("".equals(nifRet.trim())) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9001", "No existe NIF del retenedor.",ERR_NIFRET,-1));
		} else if(!validaNifMayus(nifRet)) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9002", "El NIF del retenedor es incorrecto.",ERR_NIFRET,-1));
		} else if(resul == -1 || !vln.isOk() ) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9003","El NIF del retenedor es incorrecto.",ERR_NIFRET,-1));
		}

		// The name is judged against the NIF classification in resul, so this check has to run
		// before resul is reassigned for the perceptor.
		if(!ValidaNif.validaNombre(resul,(String) perceptorBean.getValor("aperet"))) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9004","Contenido incorrecto en Apellidos y nombre del retenedor.","aperet",-1));
		}

		String nifPer = (String) perceptorBean.getValor("nifper");
		// resul now holds the perceptor's classification. The blank test and the persona física
		// test share one branch, so an empty NIF and a NIF that is not an individual both give
		// R9005 and skip the format checks.
		resul = vln.checkNif(nifPer);
		if("".equals(nifPer.trim()) || !vln.esPersonaFisica(resul,false)) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9005","NIF del perceptor obligatorio de persona física.",ERR_NIFPER,-1));
		} else if(!validaNifMayus(nifPer)) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9006","NIF del perceptor obligatorio de persona física.",ERR_NIFPER,-1));
		} else if(resul == -1 || !vln.isOk() ) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9007","NIF del perceptor incorrecto.",ERR_NIFPER,-1));
		}

		// Uses the perceptor's resul. This check has to stay ahead of the spouse block, which
		// overwrites resul when situfam is 2.
		if(!validaNombrePerceptor((String) perceptorBean.getValor("apeper"), resul)) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9009","Contenido incorrecto en Apellidos y nombre del perceptor.","apeper",-1));
		}

		/** AÑO DE NACIMIENTO DEL PERCEPTOR ************************************/
		boolean bValidarRangoAnio = true;
		final Integer anioPer = (Integer)perceptorBean.getValor("anoper");
		// A zero year adds exactly one error, chosen by desdeFichero, and clears bValidarRangoAnio
		// so the range test below does not add R9012 for the same value.
		if(anioPer==0){
			if(!desdeFichero)
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9010","Año de nacimiento del perceptor obligatorio.",ERR_ANOPER,-1));
			else
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9011","Año nacimiento perceptor incorrecto.",ERR_ANOPER,-1));
			
			bValidarRangoAnio = false;
		}
		// Accepted birth years run from 1905 to 2018 inclusive, so 1904 or 2019 adds R9012.
		if (bValidarRangoAnio && (anioPer<1905 || anioPer>2018)) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9012","Año nacimiento perceptor incorrecto.",ERR_ANOPER,-1));
		}

		/** SITUACION FAMILIAR DEL PERCEPTOR **********************************/
		final int situFam = (Integer)perceptorBean.getValor("situfam");
		// Only situations 1, 2 and 3 are accepted. The later rules for situations 1 and 2 still
		// run on an out-of-range value but never match it.
		if(situFam<1||situFam>3) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9013","La situación familiar del perceptor es obligatoria.","situfam",-1));
		}

		final int numDes = (Integer)perceptorBean.getValor("numdes");
		// numdes was written by calculoYComputoDeDescendientes at the top of this method, so this
		// check depends on that call coming first. Situation 1 with no descendants is rejected.
		if(situFam==1&&numDes==0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9014","La situación familiar \"1\" exige que el contribuyente tenga al menos un descendiente que dé derecho a la reducción de la tributación conjunta para familias monoparentales.","situfam",-1));
		}

		// The spouse NIF is required only for situation 2. Checks run in order (blank, format,
		// checksum, individual, duplicate) and only the first failing one adds an error. The
		// duplicate test compares the raw strings, so it is exact and case-sensitive.
		if(situFam == 2) {
			final String nifCon = (String) perceptorBean.getValor("nifcon");
			resul = vln.checkNif(nifCon);
			if("".equals(nifCon.trim())) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9015","NIF del cónyuge obligatorio.",ERR_NIFCON,-1));
			} else if(!validaNifMayus(nifCon)) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9016","El NIF del cónyuge es incorrecto.",ERR_NIFCON,-1));
			} else if(resul == -1 || !vln.isOk() ) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9017","El NIF del cónyuge es incorrecto.",ERR_NIFCON,-1));
			} else if(!vln.esPersonaFisica(resul,false)) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9018","El NIF del cónyuge ha de ser de persona física.",ERR_NIFCON,-1));
			} else if (nifCon.equals(nifPer)) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9019","El NIF del cónyuge no puede ser el mismo que el del contribuyente.",ERR_NIFCON,-1));
			}
		}

		/** SITUACION DEL PERCEPTOR ********************************************/
		int situPer = (Integer)perceptorBean.getValor("situper");
		// situper must be 1 to 4. Only situper 1 later requires a contract type, and situper 2 and
		// 3 select the pension and desem amounts in calcular.
		if(situPer != 1 && situPer != 2 && situPer != 3 && situPer != 4) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9020","El tipo de situación del perceptor es incorrecto.","situper" ,-1));
		}

		/** TIPO DE CONTRATO ***************************************************/
		final int contrato = (Integer)perceptorBean.getValor("contrato");
		// A contract from 1 to 4 is required only for situper 1. calcular likewise applies minimum
		// rates for contracts 2 and 3 only under situper 1.
		if(situPer==1){
			if(contrato != 1 && contrato != 2 && contrato != 3 &&
			contrato != 4) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9021","El tipo de contrato es obligatorio.","contrato",-1));
			}
		}

		@SuppressWarnings("unchecked")
		final List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");
		final int nD = descendientes.size();
		for (int i = 0; i < nD; i++) {
			final DescendienteBean d = descendientes.get(i);
			// Age is counted against the fixed year 2018, on the unsorted input list, so the index
			// passed with R9022 and R9024 is the position in descendientes. A child born in 1993
			// is 25 and is rejected unless discapacidad is non-zero.
			final int edad = 2018 - d.getAnioNacimiento();
			if (edad > 24 && d.getDiscapacidad() == 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9022","Descendientes mayores de 25 años sin discapacidad no dan derecho a mínimo.",ERR_DESCENDIENTES,i));
			}
			/** COMPROBACIÓN DE QUE EL AÑO DE ADOPCIÓN SEA >= AÑO DE NACIMIENTO **/
			if (d.getAnioAdopcion() != 0)  {
				// A zero adoption year means no adoption and skips this check. Otherwise the
				// adoption may fall in the birth year but not before it.
				final int nacimiento = d.getAnioNacimiento();
				final int adopcion = d.getAnioAdopcion();
				if (nacimiento > adopcion){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9024","El año de adopción debe ser igual o mayor al año de nacimiento.",ERR_DESCENDIENTES,i));
				}
			}
		}

		@SuppressWarnings("unchecked")
		final List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
		final int nA = ascendientes.size();
		for (int i = 0; i < nA; i++) {
			final AscendienteBean a = ascendientes.get(i);
			final int edad = 2018 - a.getAnioNacimiento();
			// An ascendant must be at least 65 in 2018 or have a disability. One born in 1954 is
			// 64 and, without discapacidad, adds R9023 with its list index.
			if (edad < 65 && a.getDiscapacidad() == 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9023","Ascendientes menores de 65 años sin discapacidad no dan derecho a mínimo.","ascendientes",i));
			}
		}

		/** RETRIBUCIONES ANUALES ****************************************/
		final BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");
		// retrib is tested with compareTo, so 0 and 0.00 both count as missing.
		if(retrib.compareTo(PerceptorBeanTipos.CERO) == 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9025","Las retribuciones totales son obligatorias.","retrib",-1));
		}
		// irregular1 is limited both to 90000 and to 30% of retrib. With retrib 100000 the second
		// cap is 30000, so 40000 raises R90281 but not R9026. An amount of 95000 with retrib
		// 400000 raises only R9026.
		if(perceptorBean.getValorAsBigDecimal("irregular1").compareTo(BD90000)>0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9026","La cuantía máxima de la reducción (art.º 18.2 LIRPF) no puede superar el importe de 90.000 euros.","irregular1",-1));
		}	
		if(perceptorBean.getValorAsBigDecimal("irregular1").compareTo(retrib.multiply(BD030))>0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R90281","La cuantía máxima de la reducción (art.18.2 LIRPF) no puede superar, con carácter general, el 30% de las retribuciones totales.","irregular1",-1));
		}	
		final Boolean presviv = (Boolean)perceptorBean.getValor("presviv");
		// Declaring loan payments is only allowed below LIMITE_33007_CON_20. At exactly 33007.20
		// the error is raised, which matches the strict below-threshold test used when minopago is
		// granted.
		if(presviv && retrib.compareTo(LIMITE_33007_CON_20) >= 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9028","Las retribuciones totales anuales consignadas no son inferiores a 33.007,20 euros, por lo que en la pantalla de "+
				"datos económicos deberá desactivarse la casilla relativa a los pagos por préstamos destinados a la adquisición o rehabilitación de la vivienda habitual del perceptor.",ERR_PRESVIV,-1));
		}

		/** REGULARIZACIÓN ***************/
		final boolean regularizacion = (Boolean)perceptorBean.getValor("regularizacion");
		final BigDecimal tipoa = perceptorBean.getValorAsBigDecimal("tipoa");
		final BigDecimal minperfaa = perceptorBean.getValorAsBigDecimal("minperfaa");
		final BigDecimal basea = perceptorBean.getValorAsBigDecimal("basea");
		// causa is read at indices 1 to 11 throughout. Index 0 is never used by these checks, and
		// setRegularizacion also starts at index 1.
		final boolean causa[] = (boolean[])perceptorBean.getValor("causa");
		final boolean minorado = (Boolean)perceptorBean.getValor("minorado");
		final BigDecimal minopagoa = perceptorBean.getValorAsBigDecimal("minopagoa");
		final BigDecimal percibido = perceptorBean.getValorAsBigDecimal("percibido");
		// regularizacion was set by setRegularizacion from causa, so this branch runs when that
		// method found a marked cause.
		if(regularizacion) {
			/** 9: el perceptor comunica pagos por préstamos para vivienda */
			if(causa[9]) {
				/** causa nueve incompatible con causas:  1 a 8 y 10 a 11 */
				for (int i = 1; i <= 11; i++){
					// Cause 9 must stand alone. The loop stops at the first other marked cause, so
					// only one R9032 is added however many causes conflict. Causes 10 and 11
					// follow the same pattern with R9037 and R9046.
					if (causa[i] && i!=9){
						perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9032",REGULARIZACION_INCOMPATIBLES_ENTRE_SI,ERR_CAUSA,9));
						break;
					}
				}
				/** Si no tiene en cuenta reducción pagos préstamos -> causa 9 *********/
				if (!presviv){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9033",
						"Si el perceptor no comunica que efectúa pagos por préstamos, la causa de regularización no puede ser la realización de pagos por préstamos destinados para la adquisición de la vivienda habitual.",ERR_PRESVIV,-1));
				}
				/** Si causa 9 -> base anterior debe ser 0 **/
				if(basea.compareTo(PerceptorBeanTipos.CERO)!=0) {
					// With cause 9, the earlier base, minimum and rate must all be zero, and each
					// non-zero value adds its own error. Cause 10 below repeats these three
					// checks.
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9034","Base para calcular el tipo de retención determinada antes de la regularización incompatible con la causa de regularización consignada.",ERR_BASEA,-1));
				}
				/** Si causa 9 -> mínimo personal y familiar anterior debe ser 0 */
				if(minperfaa.compareTo(PerceptorBeanTipos.CERO)!=0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9035","Mínimo personal y familiar determinado antes de la regularización incompatible con la causa de regularización consignada.",ERR_MINPERFAA,-1));
				}
				/** Si causa 9 -> tipo de retención aplicado anterior debe ser 0 */
				if(tipoa.compareTo(PerceptorBeanTipos.CERO)!=0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9036","Tipo de retención aplicado con anterioridad a la regularización incompatible con la causa de regularización consignada.",ERR_TIPOA,-1));
				}
			}
			/** 10: improcedencia de la reducción por pagos de préstamos para vivienda */
			if(causa[10]) {
				/** causa diez incompatible con causas:  1 a 9 y 11 */
				for (int i = 1; i <= 11; i++){
					if (causa[i] && i!=10){
						perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9037",REGULARIZACION_INCOMPATIBLES_ENTRE_SI,ERR_CAUSA,10));
						break;
					}
				}
				/** Si causa 10 -> base anterior debe ser 0 */
				if(basea.compareTo(PerceptorBeanTipos.CERO)!=0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9038","Base para calcular el tipo de retención determinada antes de la regularización incompatible con la causa de regularización consignada.",ERR_BASEA,-1));
				}
				/** Si causa 10 -> mínimo personal y familiar anterior debe ser 0 */
				if(minperfaa.compareTo(PerceptorBeanTipos.CERO)!=0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9039","Mínimo personal y familiar determinado antes de la regularización incompatible con la causa de regularización consignada.",ERR_MINPERFAA,-1));
				}
				/** Si causa 10 -> tipo de retención aplicado anterior debe ser 0 */
				if(tipoa.compareTo(PerceptorBeanTipos.CERO)!=0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9040","Tipo de retención aplicado con anterioridad a la regularización incompatible con la causa de regularización consignada.",ERR_TIPOA,-1));
				}
				/** Si comunica pagos y retribuciones < 33.007,20 -> causa 10 incompatible */
				if(presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0) {
					// Within cause 10, declaring loans is rejected here only below
					// LIMITE_33007_CON_20. At or above it, the earlier presviv check has already
					// raised R9028, and R9081 further down covers cause 10 with presviv at any pay
					// level.
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9041","Si el perceptor ha comunicado que efectúa pagos para el préstamo de su vivienda la causa de " +
						"regularización no puede ser la improcedencia de reducción del tipo de retención por pagos de préstamos destinados a la adquisición o rehabilitación de su vivienda habitual.",ERR_PRESVIV,-1));
				}
			}
			/** MINORACIÓN POR PAGOS DE PRÉSTAMOS PARA LA ADQUISICIÓN O REHABILITACIÓN DE LA VIVIENDA HABITUAL **/
			/** Si minoración por pagos aplicados  -> debe tener importe consignado */
			if(minorado && minopagoa.compareTo(PerceptorBeanTipos.CERO)==0) {
				// Marking minorado without an amount is rejected. The amount itself is bounded
				// just below.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9042","Debe consignar el importe de la minoración por pagos de préstamos para vivienda antes de la regularización.","minopagoa",-1));
			}
			/** Minoración anterior no superior al límite ni al 2% de las retribuciones anteriores */
			BigDecimal aux1 = (LIMITE_33007_CON_20).multiply(CERODOS).setScale(2,BigDecimal.ROUND_HALF_UP);
			final BigDecimal retriba = perceptorBean.getValorAsBigDecimal("retriba");
			// aux1 is the absolute cap: 33007.20 × 0.02 = 660.144, rounded half up to 660.14. aux2
			// truncates instead, so retriba 20000.50 gives 400.01, and a minopagoa of 400.02 is
			// then rejected with R9044.
			BigDecimal aux2 = retriba.multiply(CERODOS).setScale(2,BigDecimal.ROUND_DOWN);
			if(minorado && (minopagoa.compareTo(aux1)>0||minopagoa.compareTo(aux2)>0)){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9044","El importe de la minoración por pagos de préstamos para vivienda determinado antes de la regularización no puede superar el 2 por 100 de las retribuciones totales anuales determinadas antes de la regularización ni tampoco ser mayor de 660,14 euros.",ERR_MINORADO, -1));
			}
			aux1 = null;
			aux2 = null;
			/** Preceptor comunica pagos -> tambien se aplico minoración o la causa regularización es 11 */
			if(!causa[9] && presviv && !minorado && !causa[11]){
				// When loans are declared but no earlier reduction was applied, the cause must be
				// 9. Cause 11 is let through here because it has its own rules below.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9045","Si el perceptor ha comunicado que realiza pagos para el préstamo de su vivienda " +
					"y antes de la regularización no se aplicó minoración por dicho concepto por pagos, la causa de regularización debe ser \"El perceptor ha comunicado que " +
					"realiza pagos por préstamos destinados a la adquisición o rehabilitación de su vivienda habitual\".",ERR_MINORADO,-1));
			}
			/** causa 11, otras causas de regularización */
			if(causa[11]) {
				/** Otras causas incompatible con resto */
				for (int i = 1; i <= 11; i++){
					// Cause 11 must stand alone. It also requires every earlier figure (minopagoa,
					// retriba, importea, basea, minperfaa, tipoa) to be zero, and rencemea and
					// minorado to be false. minopagoa and retriba are only rejected when above
					// zero, while the other amounts are rejected when not equal to zero.
					if (causa[i] && i!=11){
						perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9046",REGULARIZACION_INCOMPATIBLES_ENTRE_SI,ERR_CAUSA,11));
						break;
					}
				}
				/** Si otras causas -> importe de la minoración anterior debe ser 0 */
				if(minopagoa.compareTo(PerceptorBeanTipos.CERO)>0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9047","Importe de la minoración por pagos de préstamos para la vivienda determinado antes de la regularización es incompatible con Otras causas de regularización.",ERR_MINOPAGOA,-1));
				}
				/** Si otras causas -> retribuciones anteriores deben ser 0 */
				if(retriba.compareTo(PerceptorBeanTipos.CERO)>0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9050","Retribuciones anuales consideradas con anterioridad a la regularización incompatible con Otras causas de regularización.",ERR_RETRIBA,-1));
				}
				/** Rencemea no puede ser true */
				Boolean rencemea = (Boolean)perceptorBean.getValor("rencemea");	
				if(rencemea) {		
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9052","Los rendimientos anteriores a la regularización fueron obtenidos en Ceuta o Melilla incompatible con Otras causas de regularización.","rencemea", -1));
				}
				/** Si otras causas -> no puede haberse aplicado minoración */
				if (minorado) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9048","En algún momento antes de la regularización se aplicó minoración por pagos de préstamos para vivienda es incompatible con Otras causas de regularización.","minorado",-1));
				}
				/** Si otras causas -> Importe retenciones anterior debe ser 0 */				
				BigDecimal importea = perceptorBean.getValorAsBigDecimal("importea");
				if(importea.compareTo(PerceptorBeanTipos.CERO)!=0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9051","Retenciones totales anuales determinadas antes de la regularización incompatible con Otras causas de regularización.",ERR_CAUSA, 11));
				}		
				/** Si otras causas -> Base determinada antes de regularizar debe ser 0 */				
				if(basea.compareTo(PerceptorBeanTipos.CERO)!=0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9053","Base para calcular el tipo de retención determinada antes de la regularización incompatible con Otras causas de regularización.",ERR_CAUSA, 11));
				}
				/** Si otras causas -> Minimo persona y familiar determinado antes de regularizar debe ser 0 */				
				if(minperfaa.compareTo(PerceptorBeanTipos.CERO)!=0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9054","Mínimo personal y familiar determinado antes de la regularización incompatible con Otras causas de regularización.",ERR_CAUSA, 11));
				}
				/** Si otras causas -> tipo anterior debe ser 0 */				
				if(tipoa.compareTo(PerceptorBeanTipos.CERO)!=0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9055","Tipo de retención aplicado con anterioridad a la regularización incompatible con Otras causas de regularización.",ERR_CAUSA, 11));
				}
			}
			else {
				/** Si otras causas no -> lo ya percibido no puede superar las retribuciones anteriores */
				if(retriba.compareTo(percibido)<0){
					// Without cause 11, the pay already received cannot exceed the earlier yearly
					// pay: retriba 20000 with percibido 21000 adds R9056.
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9056","Las Retribuciones ya satisfechas con anterioridad a la regularización no pueden ser superiores a las Retribuciones anuales consideradas con anterioridad.",ERR_RETRIBA,-1));
				}
				/* Si Otras Causas no -> retribuciones anteriores deben ser > 0 */
				if(retriba.compareTo(PerceptorBeanTipos.CERO)==0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9057","Las retribuciones anuales consideradas con anterioridad a la regularización son obligatorias.",ERR_RETRIBA,-1));
				}
				// minperfaa is required unless cause 9 or 10 is marked, since those causes demand
				// that it be zero in the checks above.
				if(!causa[9] && !causa[10] && !causa[11] && minperfaa.compareTo(PerceptorBeanTipos.CERO)==0){
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9058","Mínimo personal y familiar determinado antes de la regularización es obligatorio.",ERR_MINPERFAA,-1));
				}
			}
			/** Retribuciones ya satisfechas obligatorias */
			if (percibido.compareTo(PerceptorBeanTipos.CERO)==0){				
				// percibido is required in any regularization. desdeFichero picks R9060 instead of
				// R9059.
				if(!desdeFichero)
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9059","Las retribuciones ya satisfechas con anterioridad a la regularización son obligatorias.","percibido",-1));
				else
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9060","Falta contenido en Retribuciones ya satisfechas.","percibido",-1));
			}
			/** Retribuciones totales deben superar lo ya percibido */
			if(retrib.compareTo(percibido)<=0){
				// retrib must be strictly above percibido. This also keeps retrib - percibido
				// positive, which regularizacion divides by.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9061","Las Retribuciones totales consignadas en Datos económicos (importes anuales) no pueden ser inferiores o iguales a las Retribuciones ya satisfechas con anterioridad a la regularización.","retrib",-1));
			}		
			/** al menos alguna causa tiene que estar marcada */
			int i = 1;
			// Scans causa from index 1. If the loop runs off the end, i equals causa.length and no
			// cause was marked.
			for (i = 1; i < causa.length; i++){
				if (causa[i]) break;
			}
			if(i==causa.length){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9062","No ha seleccionado ninguna causa de regularización.",ERR_CAUSA,-1));
			}
			/** si Pensión compensatoria ->  Debe ser > 0 */
			if(causa[3] && perceptorBean.getValorAsBigDecimal("conyuge").compareTo(PerceptorBeanTipos.CERO)==0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9063","No ha consignado el importe de la Pensión compensatoria a favor del cónyuge.","conyuge",-1));
			}
			/** si Anualidades por aliementos -> Debe ser > 0 */
			if (causa[4] && perceptorBean.getValorAsBigDecimal("anualidades").compareTo(PerceptorBeanTipos.CERO)==0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9064","No ha consignado el importe de las Anualidades por alimentos a favor de hijos.","anualidades",-1));
			}
			/** si Cambio de 2 a 3 es regualrizacion -> situación familiar 3 */
			if (causa[5] && situFam !=3){
				// Cause 5 demands situfam 3, just as causes 3 and 4 above demand a non-zero
				// conyuge or anualidades amount.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9065","Si selecciona como causa de regularización el cambio de la situación familiar '2' a la situación familiar '3', sólo puede seleccionar situación familiar '3'.","situfam",-1));
			}			
			/** Causas de reguralización (6,7,8) son incompatibles entre si */
			if ((causa[6] && causa[7]) || (causa[6] && causa[8]) || (causa[7] && causa[8])) {
				// Any two of causes 6, 7 and 8 marked together add a single R9066.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9066","Ha seleccionado dos causas de regularización incompatibles entre sí.",ERR_CAUSA,-1));
			}
			/** Residente en CE o ME -> causa 6 incompatible */
			final boolean resiceme = (Boolean)perceptorBean.getValor("resiceme");
			if (resiceme && causa[6]) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9068","Si el contribuyente es residente en Ceuta o Melilla, la causa de regularización no puede ser la pérdida de la condición de residente en Ceuta o Melilla.",ERR_CAUSA,6));
			}
			/** No residente en CE o ME -> causa 7 incompatible */
			if (!resiceme && causa[7]){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9069","Si el contribuyente no es residente en Ceuta o Melilla, la causa de regularización no puede ser la adquisición de la condición de residente en Ceuta o Melilla.",ERR_CAUSA,7));
			}
			/** No es residente -> causa Comenzar a realizar trabajos  incompatible */
			if (!resiceme && causa[8]){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9070","Si el contribuyente no es residente en Ceuta o Melilla, la causa de regularización no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla por residentes en Ceuta o Melilla.","resiceme",-1));
			}
			/** Renceme -> causa Comenzar a realizar trabajos  incompatible */
			final boolean renceme = (Boolean) perceptorBean.getValor("renceme");
			if (renceme && causa[8]){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9071","Si el contribuyente obtiene rendimientos en Ceuta o Melilla, la causa de Regularización no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla.",ERR_CAUSA,8));
			}
			/** Rencemea -> causa perdida de la condicion de residente en cemea */
			final boolean rencemea = (Boolean) perceptorBean.getValor("rencemea");
			if (!rencemea && causa[6]){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9072","Si el contribuyente no obtenía rendimientos en Ceuta o Melilla con anterioridad a la regularización, no podrá seleccionar como causa de regularización la pérdida de la condición de residente en Ceuta o Melilla.",ERR_CAUSA,6));
			}
			if (!rencemea && causa[8]){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9073","Si el contribuyente no obtenía rendimientos en Ceuta o Melilla con anterioridad a la regularización, la causa de ésta no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla.",ERR_CAUSA,8));
			}
			/** TIPO RETENCION ANTERIOR **/
			if(tipoa.compareTo(PerceptorBeanTipos.CERO)<0 || tipoa.compareTo(PerceptorBeanTipos.TIPO_MAXIMO_N2018)>0) {
				// tipoa must lie between zero and TIPO_MAXIMO_N2018 inclusive. The message shows
				// the maximum truncated by intValue.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9074","Tipo de retención anterior debe estar comprendido entre 0 y "+PerceptorBeanTipos.TIPO_MAXIMO_N2018.intValue()+".",ERR_TIPOA,-1));
			}			
		}
		else{
			/** si no hay regularización */
			if((Boolean)perceptorBean.getValor("minorado")){
				// Without regularization, no earlier-reduction data may be present. minorado, a
				// non-zero minopagoa and rencemea each add their own error.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9075","Minoración por pagos de préstamos para vivienda antes de la regularización incompatible con Regularización no cumplimentada.",ERR_MINORADO,-1));
			}
			if (perceptorBean.getValorAsBigDecimal("minopagoa").compareTo(PerceptorBeanTipos.CERO)!=0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9076","Importe de la minoración por pagos de préstamos para vivienda antes de la regularización incompatible con Regularización no cumplimentada.","minopago",-1));
			}
			if ((Boolean)perceptorBean.getValor("rencemea")){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9077","Los rendimientos anteriores a la regularización fueron obtenidos en Ceuta o Melilla incompatible con Regularización no cumplimentada.",ERR_CAUSA,-1));
			}
			/** si no hay regularización no puede haber causas de regularización marcadas */
			int i = 1;
			for (i = 1; i <= causa.length && causa[i]; i++);
			if(i==causa.length){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9078","Si no hay Regularización no puede seleccionar ninguna causa de Regularización.",ERR_CAUSA,-1));
			}
		}

		/** COMPROBACIONES INCOMPATIBLES ENTRE SI */
		final BigDecimal retriba = perceptorBean.getValorAsBigDecimal("retriba");
		/** Causa aumento oblicatoriamente dos regularizaciones */
		if (regularizacion && (retrib.compareTo(retriba))>0 && (causa[9] || causa[10] )){
			// retriba is read again here because the copy inside the regularization block is out
			// of scope. Causes 9 and 10 cannot be combined with a change in yearly pay: any
			// increase adds R9079 and any decrease adds R9080, both marked on cause 9.
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9079","La causa de regularización consignada es incompatible con el aumento del importe de las retribuciones totales anuales. En consecuencia, deberán efectuarse dos regularizaciones sucesivas: la primera, por la causa consignada, sin considerar el aumento de retribuciones, y la segunda, por la causa de regularización correspondiente a dicho aumento.",ERR_CAUSA,9));
		}
		/** Causa disminución obligatoriamente dos regularizaciones */
		if (regularizacion && (retrib.compareTo(retriba))<0 && (causa[9] || causa[10] )){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9080","La causa de regularización consignada es incompatible con la disminución del importe de las retribuciones totales anuales. En consecuencia, deberán efectuarse dos regularizaciones sucesivas: la primera, por la causa de regularización correspondiente a la disminución de retribuciones, y la segunda, por la causa de regularización consignada.",ERR_CAUSA,9));
		}
		/** causa 10 y préstamos incompatibles */
		if (regularizacion && causa[10] && presviv){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9081","La causa de regularización consignada es incompatible con la activación de la casilla " +
				"de la pantalla de Datos Económicos relativa a los pagos por préstamos destinados a la vivienda habitual del perceptor. En consecuencia, deberá desactivarse dicha casilla.",ERR_PRESVIV,-1));
		}
		/** causa 10, pago préstamos viv antes de regularizar */
		if (regularizacion && causa[10] && (minopagoa.compareTo(PerceptorBeanTipos.CERO)==0 || !minorado)){
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9082","Si la causa de regularización es la 10 debe indicar, " +
				"que en algún momento se aplicó la minoración por pagos y consignar el importe de la misma anteriormente determinado.",ERR_MINOPAGOA,-1));
		}
		/** sin causa 10 ni pagos comunicados: la minoración anterior no puede superar el 2% de lo ya percibido */
		if(regularizacion  && !causa[10] && !presviv){
			// Without cause 10 and without declared loans, minopagoa may not exceed 2% of
			// percibido. Percibido 10000 allows up to 200.00, so 200.01 adds R9086.
			if(minopagoa.compareTo((CERODOS).multiply(percibido))>0){
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9086","El importe de la minoración por pagos de préstamos para vivienda " +
					"determinado antes de la regularización no puede superar el 2 por 100 de las retribuciones ya satisfechas con anterioridad a la regularización.",ERR_MINOPAGOA,-1));
			}
		}
		// Returns true only when no error is recorded, counting both this call's errors and any
		// already held in the list.
		return perceptorBean.getErr().isEmpty();
	}

	/**
	 * Runs the calculation chain in a fixed order, since each step reads bean keys written by
	 * earlier ones. It reads numdes and the sorted descendant list, which in this class only
	 * validar writes, so validar is expected to have run on the same bean. Regularization results
	 * are computed only when the regularizacion flag is set.
	 */
	@SuppressWarnings("static-method")
	public void calcular(final PerceptorBean perceptorBean) {
		/** rendimientos integros del trabajo sujetos a gravamen c/p (neto) */
		/** reduccion a aplicar en los rendimientos del trabajo art 18.1 */
		/* 		Reducción por obtención de rendimientos de trabajo	*/
		/* 		Reducción por ser pensionistas de la SS o de Clases Pasivas	*/
		/*		Reducción por mas de 2 nacimientos adopciones o acogimientos*/
		/** 	Otra reducción. Desempleados*/
		calculosGastosDeducibles(perceptorBean);
		// Order matters: rnt needs cotizaciones, and rntredu needs otrosgastos from the first step
		// and red20 from the third. pension, hijos and desem, set next, are consumed by the base
		// and by the exemption test.
		rendimientoNetoTrabajo(perceptorBean);
		reduccionPorObtencionDeRendimientosDelTrabajo(perceptorBean);
		rendimientoNetoReducido(perceptorBean);
		reduccionPensionistaDeLaSSOClasesPasivas(perceptorBean);
		reduccionMasDe2Descendientes(perceptorBean);
		reduccionPorSerDesempleado(perceptorBean);
		/** minimos personal y familiar y base reducida */
		minimoPersonalYFamiliar(perceptorBean);/** minimo personal y familiar (aplicable en la retencion) */
		// The base must follow the minimum and the three reductions. cuotaDeRetencion then scales
		// both base and minperfa, tipoPrevioRetencion sets ceumeli for the remaining steps, and
		// the loan reduction turns cuota into diferenciapositiva, from which the rate is taken.
		baseParaCalcularElTipoDeretencion(perceptorBean); /* base minpers fam */
		/** cuota calculo retencion */
		cuotaDeRetencion(perceptorBean);
		/** tipo previo y comprobon si exentos */
		tipoPrevioRetencion(perceptorBean);
		/** reduccion pagos de prestamos */
		aplicacionReduccionPagoPrestamos(perceptorBean);
		/** tipo de retencion e importe anual retenciones ingresos a cuenta */
		tipoDeRetencionAplicable(perceptorBean); 
		// importe here is the yearly amount at the rate just found. regularizacion overwrites it
		// with an amount that keeps what was already withheld.
		importeAnualRetencionesIngresosACuenta(perceptorBean);
		/** resul regularizcacion */
		if((Boolean)perceptorBean.getValor("regularizacion"))
			regularizacion(perceptorBean);
	}

	/**
	 * Recomputes the withholding after a change during the year. It sets importereg from cuota
	 * according to the Ceuta or Melilla situation, falling back to half the cuota for ceumeli with
	 * rencemea and to the full cuota otherwise. It then sets minopago from the causes, derives
	 * tiporeg as what is still owed over the pay still to come, clamps tiporeg to the TIPO_MAXIMO
	 * and TIPO_MINIMO constants, and derives importe.
	 */
	private static void regularizacion(final PerceptorBean perceptorBean)
	{
		final boolean[] causa = (boolean[])perceptorBean.getValor("causa");
		final Boolean rencemea = (Boolean)perceptorBean.getValor("rencemea");
		final Boolean ceumeli = (Boolean)perceptorBean.getValor("ceumeli");
		final BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");

		/** Importe resultado de la regularización*/
		if((Boolean)perceptorBean.getValor("ceumeli") &&
				!rencemea && causa[7]) { 
			/**1. residente en CE o ME sin rentas cemea (causa 7) */
			final BigDecimal aux1 = perceptorBean.getValorAsBigDecimal("percibido").multiply(perceptorBean.getValorAsBigDecimal("cuota").
					divide(retrib,10,BigDecimal.ROUND_HALF_UP));
			// Case for cause 7 with ceumeli and no earlier income there: the paid part is charged
			// at the full average rate and the rest at half. With cuota 4000, retrib 20000 and
			// percibido 10000, aux1 = 10000 × 0.2 = 2000 and aux2 = 10000 × 0.1 = 1000, giving
			// importereg 3000. divide(BD2) is exact because halving always terminates.
			final BigDecimal aux2 = (retrib.subtract(perceptorBean.getValorAsBigDecimal("percibido"))).multiply(perceptorBean.getValorAsBigDecimal("cuota").
					divide(BD2).divide(retrib,10,BigDecimal.ROUND_HALF_UP));
			perceptorBean.setValor("importereg",aux1.add(aux2));		
		}
		else if(rencemea && causa[8]){
			/** 2. rentas cemea y causa 8, comienzo de trabajo fuera de cemea */
			final BigDecimal aux1 = perceptorBean.getValorAsBigDecimal("percibido").multiply(perceptorBean.getValorAsBigDecimal("cuota").
					divide(BD2).divide(retrib,10,BigDecimal.ROUND_HALF_UP));
			// Mirror case for cause 8 with earlier income there: the paid part at half the average
			// rate and the rest at the full rate. The same figures give 1000 + 2000 = 3000.
			final BigDecimal aux2 = (retrib.subtract(perceptorBean.getValorAsBigDecimal("percibido"))).multiply(perceptorBean.getValorAsBigDecimal("cuota").divide(retrib,10,BigDecimal.ROUND_HALF_UP));
			perceptorBean.setValor("importereg",aux1.add(aux2));
		}		
		else if(ceumeli && rencemea){
			/** 3. rentas en cemea y conjunta, trabajo en cemea */
			perceptorBean.setValor("importereg",perceptorBean.getValorAsBigDecimal("cuota").divide(BD2));
		}
		else /** resto */
			perceptorBean.setValor("importereg",perceptorBean.getValorAsBigDecimal("cuota"));

		/** índice de reducción pagos préstamos */
		BigDecimal aux1 = null;
		BigDecimal aux2 = null;
		final Boolean presviv = (Boolean)perceptorBean.getValor("presviv");
		final Boolean minorado = (Boolean)perceptorBean.getValor("minorado");
		final BigDecimal percibido = perceptorBean.getValorAsBigDecimal("percibido");

		// With none of causes 1 to 8 marked, minopago depends on 9, 10 or 11. Cause 9 adds 2% of
		// the pay still to come, on top of minopagoa when minorado. Cause 10 withdraws that 2%
		// from minopagoa. Cause 11 grants 2% of the remaining pay. For retrib 30000 and percibido
		// 10000 the 2% part is 400.00.
		if (!causa[1] && !causa[2] && !causa[3] && !causa[4] && !causa[5] && !causa[6] &&
				!causa[7] && !causa[8]){
			/** sin causas 1 a 8 */
			if (causa[9] && presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0){
				/*a.1 m pagos prest = (0,02 x (retrib - cantidad percibida) */
				BigDecimal aux = retrib.subtract(percibido);
				if(minorado){
					/*Y sumar minopagoa*/
					perceptorBean.setValor("minopago", perceptorBean.getValorAsBigDecimal("minopagoa").add(aux.multiply(CERODOS)));
				}
				else{
					perceptorBean.setValor("minopago", aux.multiply(CERODOS));
				}
			}
			else if(minorado && !presviv && causa[10]){	
				/** no pagos pres y viv */
				BigDecimal aux = retrib.subtract(percibido).multiply(CERODOS);
				// Cause 10 with no loans declared: the earlier reduction shrinks by 2% of the
				// remaining pay, so minopagoa 500 with 20000 still to come leaves 100. A negative
				// result can come out of here, and it is what validarPostCalculos reports as
				// R9085.
				perceptorBean.setValor("minopago", perceptorBean.getValorAsBigDecimal("minopagoa").subtract(aux));
			}
			else if (causa[11] && presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0){
				/* c) Por otra causa: 0.02 * (total retrib - percibido)*/
				aux1 = retrib.subtract(percibido);
				perceptorBean.setValor("minopago", aux1.multiply(CERODOS));
			}
			else{
				perceptorBean.setValor("minopago", PerceptorBeanTipos.CERO);
			}
		}
		else if((Boolean)perceptorBean.getValor("minorado") && presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0){
			/* a.2) Por otra causa 0.02*(diferencia entre (retrib y retribucioonesanterior - / +) los + de antes (incremento o disminución pagos) */
			final BigDecimal retriba = perceptorBean.getValorAsBigDecimal("retriba");	
			// When some of causes 1 to 8 are marked, an earlier reduction existed and loans are
			// still declared, the reduction moves by 2% of the change in yearly pay. Going from
			// retriba 25000 to retrib 27000 adds 40.00 to minopagoa, and a drop to 23000 subtracts
			// 40.00.
			final BigDecimal aux = (retrib.subtract(retriba)).abs();
			if (retrib.compareTo(retriba)>0){ /* aumento */
				perceptorBean.setValor("minopago", perceptorBean.getValorAsBigDecimal("minopagoa").add(aux.multiply(CERODOS)));
			}
			else if (retrib.compareTo(retriba)<0){ /* Disminución */
				perceptorBean.setValor("minopago", perceptorBean.getValorAsBigDecimal("minopagoa").subtract(aux.multiply(CERODOS)));
			}
			else{ /* iguales */
				perceptorBean.setValor("minopago", perceptorBean.getValorAsBigDecimal("minopagoa"));	
			}
		}
		else if((Boolean)perceptorBean.getValor("minorado") && !presviv){
			/* si se aplicó la minoración, se mantiene la anterior */
			perceptorBean.setValor("minopago", perceptorBean.getValorAsBigDecimal("minopagoa"));
		}	
		else{
			/** resto de casos cero */
			perceptorBean.setValor("minopago", PerceptorBeanTipos.CERO);
		}

		/** no superior a los límites establecidos*/
		if (presviv && perceptorBean.getValorAsBigDecimal("minopago").compareTo(PerceptorBeanTipos.PORCENTAJE2)>0){
			// With loans declared, the result is capped at PerceptorBeanTipos.PORCENTAJE2. The cut
			// to cents below truncates, so 400.0090 becomes 400.00.
			perceptorBean.setValor("minopago",PerceptorBeanTipos.PORCENTAJE2);
		}

		perceptorBean.setValor("minopago",perceptorBean.getValorAsBigDecimal("minopago").setScale(2,BigDecimal.ROUND_DOWN));

		/** Minoración no superior a 0.02 * 33.007,20 */
		final BigDecimal aux = CERODOS.multiply(LIMITE_33007_CON_20).setScale(2, BigDecimal.ROUND_HALF_UP);
		// Whatever branch was taken, minopago leaves this point no higher than 660.14 (0.02 ×
		// 33007.20 rounded half up).
		if (perceptorBean.getValorAsBigDecimal("minopago").compareTo(aux)>0 ){
			perceptorBean.setValor("minopago", aux);
		}
		aux2 = null;

		/** TIPO PREVISTO REGULARIZACIÓN*/

		/** Valor del Tipo */
		BigDecimal dividendo= perceptorBean.getValorAsBigDecimal("importereg");
		// tiporeg = (importereg - retenido - minopago) / (retrib - percibido), as a percentage.
		// With importereg 3000, retenido 1000, minopago 0, retrib 30000 and percibido 10000 it is
		// 2000 / 20000 = 0.1, moved to 10. importe later becomes 20000 × 10 / 100 + 1000 =
		// 3000.00.
		dividendo = dividendo.subtract(perceptorBean.getValorAsBigDecimal("retenido"));
		dividendo = dividendo.subtract(perceptorBean.getValorAsBigDecimal("minopago"));
		final BigDecimal divisor = retrib.subtract(percibido);
		// Ten decimals with half-up rounding avoid the exception that an exact divide throws on a
		// non-terminating quotient. The value is truncated to two decimals only after the negative
		// check.
		BigDecimal resul = dividendo.divide(divisor,10,BigDecimal.ROUND_HALF_UP);
		perceptorBean.setValor("tiporeg",resul.movePointRight(2));
		
		/* liberamos memoria*/
		dividendo = null;
		resul = null;
		/** El tipo no puede ser negativo */
		if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.CERO)<0)
			perceptorBean.setValor("tiporeg",PerceptorBeanTipos.CERO);

		perceptorBean.setValor("tiporeg",
				perceptorBean.getValorAsBigDecimal("tiporeg").setScale(2,BigDecimal.ROUND_DOWN));

		final int situper = (Integer)perceptorBean.getValor("situper");
		final int contrato = (Integer)perceptorBean.getValor("contrato");
		/** Límites máximo y mínimo del tipo de regularización */
		if(ceumeli){
			// A rate above the applicable maximum is lowered to it: TIPO_MAXIMO_CEUTA_N2018 when
			// earlier income was also there, otherwise TIPO_MAXIMO_N2018. The Ceuta minimums for
			// contracts 3 and 2 of situper 1 are raised with max only in the branch where no
			// maximum was applied.
			if(rencemea&&perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_CEUTA_N2018)>0){
				perceptorBean.setValor("tiporeg",PerceptorBeanTipos.TIPO_MAXIMO_CEUTA_N2018);
			}
			else if(perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_N2018)>0){
				perceptorBean.setValor("tiporeg",PerceptorBeanTipos.TIPO_MAXIMO_N2018);
			}
			else
			{
				if(situper==1&&contrato==3){
					perceptorBean.setValor("tiporeg",
							perceptorBean.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA));
				}
				else if(situper==1&&contrato==2){
					perceptorBean.setValor("tiporeg",
							perceptorBean.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA));
				}
			}
		}
		else if(perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_N2018)>0){
			// Outside Ceuta or Melilla the same shape applies, with TIPO_MAXIMO_N2018 and the
			// general minimums TIPO_MINIMO_REL_ESPECIALES and TIPO_MINIMO_PEONADAS.
			perceptorBean.setValor("tiporeg",PerceptorBeanTipos.TIPO_MAXIMO_N2018);
		}
		else {
			if(situper==1&&contrato==3){
				perceptorBean.setValor("tiporeg",
						perceptorBean.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES));
			}
			else if(situper==1&&contrato==2){
				perceptorBean.setValor("tiporeg",
						perceptorBean.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS));
			}
		}

		/** Nueva retención ingresos a cuenta (importe) */
		perceptorBean.setValor("importe",
				retrib.subtract(percibido).multiply((perceptorBean.getValorAsBigDecimal("tiporeg"))).movePointLeft(2).add(perceptorBean.getValorAsBigDecimal("retenido")).setScale(2,BigDecimal.ROUND_HALF_UP));

		/** COMPROBACIÓN INCREMENTOS */
		if(!causa[5] && !causa[6] && !causa[8] && !causa[9] && !causa[10] && !causa[11]){
			// Increment check, skipped for causes 5, 6, 8, 9, 10 and 11: the regularization may
			// not raise withholding by more than the growth of base minus minimum. diferencia is
			// the earlier basea minus minperfaa, floored at zero.
			boolean revisar=false;
			BigDecimal diferencia = perceptorBean.getValorAsBigDecimal("basea").subtract(perceptorBean.getValorAsBigDecimal("minperfaa")).compareTo(PerceptorBeanTipos.CERO)>0 ? perceptorBean.getValorAsBigDecimal("basea").subtract(perceptorBean.getValorAsBigDecimal("minperfaa")):PerceptorBeanTipos.CERO;
			BigDecimal increimporte = PerceptorBeanTipos.CERO;
			BigDecimal increbasemin = PerceptorBeanTipos.CERO;

			/** No aumentó base menos mínimo y tipo calculado es superior al anterior */
			if(diferencia.compareTo(perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("minperfa")))>=0
					&&
					perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(perceptorBean.getValorAsBigDecimal("tipoa"))>0
					){
				// If base minus minimum did not grow but the new rate exceeds tipoa, the earlier
				// rate is kept and revisar forces importe to be rebuilt below.
				perceptorBean.setValor("tiporeg",perceptorBean.getValorAsBigDecimal("tipoa"));
				revisar=true;
			}
			/**  Aumentó base menos mínimo y aumentó retención */
			else if (diferencia.compareTo(perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("minperfa")))<0 &&
					perceptorBean.getValorAsBigDecimal("importea").compareTo(perceptorBean.getValorAsBigDecimal("importe"))<0){
				// If base minus minimum grew and importe rose above importea, the rise is capped
				// by that growth. Going from 10000 to 10500 gives increbasemin 500, so importea
				// 1000 with importe 1800 is cut to 1500, and tiporeg is recomputed from 1500 -
				// retenido over the remaining pay.
				increimporte = perceptorBean.getValorAsBigDecimal("importe").subtract(perceptorBean.getValorAsBigDecimal("importea"));
				/** incremento de base menos mínimo respecto al anterior */
				increbasemin = perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("minperfa")).subtract(diferencia);
				/** si se incrementó la retención mas que la base menos mínimo */
				if(increimporte.compareTo(increbasemin)>0){
					revisar = true;
					perceptorBean.setValor("importe",perceptorBean.getValorAsBigDecimal("importea").add(increbasemin));
					perceptorBean.setValor("tiporeg",
							perceptorBean.getValorAsBigDecimal("importe").subtract(perceptorBean.getValorAsBigDecimal("retenido")).divide(retrib.subtract(percibido),10,
									BigDecimal.ROUND_HALF_UP).movePointRight(2));

					/** el tipo no puede ser negativo */
					if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.CERO)<0){
						perceptorBean.setValor("tiporeg",PerceptorBeanTipos.CERO);
					}
					else{
						// After the rate is truncated, importe is rebuilt from it, so increimporte
						// is refreshed. That refreshed value decides whether the block below
						// recomputes tiporeg once more from importea + increbasemin.
						perceptorBean.setValor("tiporeg",perceptorBean.getValorAsBigDecimal("tiporeg").setScale(2,BigDecimal.ROUND_DOWN));
						perceptorBean.setValor("importe",
							retrib.subtract(percibido).multiply(perceptorBean.getValorAsBigDecimal("tiporeg")).movePointLeft(2).add(perceptorBean.getValorAsBigDecimal("retenido")));
						// Increimporte ha cambiado
						increimporte = perceptorBean.getValorAsBigDecimal("importe").subtract(perceptorBean.getValorAsBigDecimal("importea"));
					}

					if(increimporte.compareTo(increbasemin)>0 && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.CERO)>0){

						perceptorBean.setValor("tiporeg",
								(perceptorBean.getValorAsBigDecimal("importea").add(increbasemin)).subtract(perceptorBean.getValorAsBigDecimal("retenido")).divide(retrib.subtract(percibido),10,
										BigDecimal.ROUND_HALF_UP).movePointRight(2));
						perceptorBean.setValor("tiporeg",perceptorBean.getValorAsBigDecimal("tiporeg").setScale(2,BigDecimal.ROUND_DOWN));
					}
				}
			}

			increimporte = null;
			increbasemin = null;
			diferencia = null;

			// When revisar is set, the contract minimums are applied again because the replacement
			// rate may fall under them, and importe is rebuilt from the final rate.
			if (revisar){
				/**tipo menor mínimo ceuta */
				if(ceumeli){
					if(situper==1&&contrato==3&&perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA)<0){
						perceptorBean.setValor("tiporeg",PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA);
					}
					else if(situper==1&&contrato==2&&perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA)<0){
						perceptorBean.setValor("tiporeg",PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA);
					}
				}
				else if(situper==1&&contrato==3&&perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES)<0){
					perceptorBean.setValor("tiporeg",PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES);
				}
				else if(situper==1&&contrato==2&&perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS)<0){
					perceptorBean.setValor("tiporeg",PerceptorBeanTipos.TIPO_MINIMO_PEONADAS);
				}

				/** importe revisado */
				perceptorBean.setValor("importe", retrib.subtract(percibido).multiply(perceptorBean.getValorAsBigDecimal("tiporeg")).movePointLeft(2).add(perceptorBean.getValorAsBigDecimal("retenido")));
			}

			// importe is rounded half up to cents here for the causes that enter this block. The
			// other causes keep the value already rounded when importe was first computed.
			perceptorBean.setValor("importe",perceptorBean.getValorAsBigDecimal("importe").setScale(2,BigDecimal.ROUND_HALF_UP));
		}

	}

	/**
	 * Yearly amount = retrib × tipo / 100, rounded half up: retrib 20000 at tipo 7.50 gives
	 * 1500.00.
	 */
	private static void importeAnualRetencionesIngresosACuenta(final PerceptorBean perceptorBean)
	{
		perceptorBean.setValor("importe",perceptorBean.getValorAsBigDecimal("retrib").multiply((perceptorBean.getValorAsBigDecimal("tipo"))).movePointLeft(2).setScale(2,BigDecimal.ROUND_HALF_UP));
	}

	/**
	 * tipo = diferenciapositiva / retrib as a percentage truncated to two decimals: 1500 over
	 * 20000 is 0.075, giving 7.50. For situper 1, contracts 3 and 2 lift the rate to their
	 * minimum, with separate minimums when ceumeli is set. Other combinations keep the computed
	 * rate.
	 */
	private static void tipoDeRetencionAplicable(final PerceptorBean perceptorBean)
	{
		perceptorBean.setValor("tipo",
				perceptorBean.getValorAsBigDecimal("diferenciapositiva").divide(perceptorBean.getValorAsBigDecimal("retrib"),10,BigDecimal.ROUND_HALF_UP).movePointRight(2).setScale(2,BigDecimal.ROUND_DOWN));

		/** Tipo mínimo según contrato, con los mínimos propios de Ceuta y Melilla */		
		final int situper = (Integer)perceptorBean.getValor("situper");
		final int contrato = (Integer)perceptorBean.getValor("contrato");
		if((Boolean)perceptorBean.getValor("ceumeli")){
			if(situper==1&&contrato==3){
				perceptorBean.setValor("tipo",
						perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA));
			}
			else if(situper==1&&contrato==2){
				perceptorBean.setValor("tipo",
						perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA));
			}
		}
		else
		{
			if(situper==1&&contrato==3){
				perceptorBean.setValor("tipo",
						perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES));
			}
			else if(situper==1&&contrato==2){
				perceptorBean.setValor("tipo",
						perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS));
			}
		}
	}

	// APLICACION REDUCCION PAGOS PRESTAMOS
	private static void aplicacionReduccionPagoPrestamos(final PerceptorBean perceptorBean)
	{
		
		/** minoración por pagos de préstamos para vivienda */
		if(perceptorBean.getValorAsBigDecimal("retrib").compareTo(LIMITE_33007_CON_20)<0 && (Boolean)perceptorBean.getValor("presviv")){
			// The reduction is 2% of retrib only below LIMITE_33007_CON_20 with loans declared, so
			// retrib 30000 gives 600.00. In every other case it is zero.
			perceptorBean.setValor("minopago",perceptorBean.getValorAsBigDecimal("retrib").multiply(CERODOS));
		}
		else {
			perceptorBean.setValor("minopago",PerceptorBeanTipos.CERO);
		}

		perceptorBean.setValor("minopago",perceptorBean.getValorAsBigDecimal("minopago").setScale(2, BigDecimal.ROUND_DOWN));
		/** diferencia entre la cuota y los pagos */
		/** si residente en ceuta y melilla se aplica la mitad de la cuota */
		if((Boolean)perceptorBean.getValor("ceumeli")){
			// With ceumeli only half the cuota enters before the reduction is subtracted.
			// diferenciapositiva is then floored at zero, so the rate cannot turn negative when
			// the reduction exceeds the quota.
			perceptorBean.setValor("diferenciapositiva",(perceptorBean.getValorAsBigDecimal("cuota").divide(BD2)).subtract(perceptorBean.getValorAsBigDecimal("minopago")));	
		}
		else
		{
			perceptorBean.setValor("diferenciapositiva",perceptorBean.getValorAsBigDecimal("cuota").subtract(perceptorBean.getValorAsBigDecimal("minopago")));
		}

		if(perceptorBean.getValorAsBigDecimal("diferenciapositiva").compareTo(PerceptorBeanTipos.CERO)<0){
			perceptorBean.setValor("diferenciapositiva",PerceptorBeanTipos.CERO);
		}
		
	}

	// TIPO  PREVIO RETENCION
	private static void tipoPrevioRetencion(final PerceptorBean perceptorBean)
	{
		/** Residente en Ceuta o Melilla y con rendimientos allí */
		perceptorBean.setValor("ceumeli",
				((Boolean)perceptorBean.getValor("resiceme") && (Boolean)perceptorBean.getValor("renceme")));

		// ceumeli requires both residence and income there. It is computed here, after the cuota,
		// and is read by the loan step, the rate step and regularizacion, so this call must
		// precede them. cuotacm records the halved quota.
		if ((Boolean)perceptorBean.getValor("ceumeli"))
		{	
			perceptorBean.setValor("cuotacm",perceptorBean.getValorAsBigDecimal("cuota").divide(BD2));
		}
		else
		{
			
			perceptorBean.setValor("cuotacm",PerceptorBeanTipos.CERO);	
		}
	}

	// CUOTA RETENCION
	private static void cuotaDeRetencion(final PerceptorBean perceptorBean)
	{
		/** Cuota de retención*/
		rendimientosExentosDeRetencion(perceptorBean);
		
		// Exempt payees get cuota and tipo zero and skip the scale, so cuota1 and cuota2 keep
		// whatever values the bean held before.
		if((Boolean)perceptorBean.getValor("exentos")){	
			
			perceptorBean.setValor("cuota", PerceptorBeanTipos.CERO);
			perceptorBean.setValor("tipo", PerceptorBeanTipos.CERO);
		}
		else{
			rendimientosSujetosARetencion(perceptorBean);
		}
	}

	// RENDIMIENTOS SUJETOS A RETENCION
	private static void rendimientosSujetosARetencion(final PerceptorBean perceptorBean)
	{
		/** Si se obtienen rentas del trabajo 
		 * por las que se deba practicar retención o
		 * ingreso a cuenta */

		BigDecimal base1 = PerceptorBeanTipos.CERO;
		// Locals start at zero. base1, base2 and the partial quotas are used only when anualidades
		// applies, and limite only for retrib up to 22000.
		BigDecimal base2 = PerceptorBeanTipos.CERO;

		BigDecimal cuota1_1 = PerceptorBeanTipos.CERO;
		BigDecimal cuota1_2 = PerceptorBeanTipos.CERO;;

		BigDecimal limite = PerceptorBeanTipos.CERO;

		/** Tipo de contribuyente con anualidades por alimentos superiores 0 y diferencia entre base y anualidades mayor que 0
		 * cuota1 */
		if ((perceptorBean.getValorAsBigDecimal("anualidades").compareTo(PerceptorBeanTipos.CERO)>0) && 
				perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("anualidades")).compareTo(PerceptorBeanTipos.CERO)>0){

			/** previsto cuota de retencion */
			base1 = perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("anualidades"));
			// When anualidades is positive and below base, the scale is applied separately to base
			// minus anualidades and to anualidades. With a progressive scale this is never more
			// than scaling the whole base at once. cuota2 then uses minperfa plus 1980.
			base2 = perceptorBean.getValorAsBigDecimal("anualidades");

			/** escala por separado a la base sin anualidades y a las anualidades */
			cuota1_1 = escala(base1);
			cuota1_2 = escala(base2);
			perceptorBean.setValor("cuota1",cuota1_1.add(cuota1_2));
		}

		else{
			/** escala sobre la base (sin anualidades)*/
			perceptorBean.setValor("cuota1",escala(perceptorBean.getValorAsBigDecimal("base")));
		}

		/** Tipo de contribuyente con anualidades por alimentos superiores 0 y diferencia entre base y anualidades mayor que 0
		 * cuota2 */
		if ((perceptorBean.getValorAsBigDecimal("anualidades").compareTo(PerceptorBeanTipos.CERO)>0 ) &&
				perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("anualidades")).compareTo(PerceptorBeanTipos.CERO)>0){

			/** escala sobre el mínimo personal y familiar incrementado en 1980 */
			perceptorBean.setValor("cuota2",escala(perceptorBean.getValorAsBigDecimal("minperfa").add(BD1980)));
		}
		else{	
			// cuota2 is the scale applied to the family minimum and offsets cuota1. With base
			// 25000, minperfa 5550 and no anualidades, cuota1 is 5665.50, cuota2 is 5550 × 0.19 =
			// 1054.50, and cuota is 4611.00.
			perceptorBean.setValor("cuota2",escala(perceptorBean.getValorAsBigDecimal("minperfa")));
		}
		/* si cuota2 >= cuota1 no hay retención y es 0*/
		if(perceptorBean.getValorAsBigDecimal("cuota1").compareTo(perceptorBean.getValorAsBigDecimal("cuota2"))>0){
			perceptorBean.setValor("cuota",perceptorBean.getValorAsBigDecimal("cuota1").subtract(perceptorBean.getValorAsBigDecimal("cuota2")));
		}
		else{
			perceptorBean.setValor("cuota",PerceptorBeanTipos.CERO);
		}
		/** Límite de la cuota para retribuciones no superiores a 22.000 */

		if(perceptorBean.getValorAsBigDecimal("retrib").compareTo(LIMITE_22000)<=0){		
			// For retrib up to 22000 the quota is capped at 43% of retrib above an amount picked
			// by situfam and numdes, each increased by pension and desem. Situation 1 with no
			// descendants leaves limite at zero, and a zero or negative limite never caps.
			final Integer numdes = (Integer)perceptorBean.getValor("numdes");
			switch ((Integer)perceptorBean.getValor("situfam"))
			{
			case 1:
				/**  número hijos */
				if(numdes==1){
					/** (retribuciones - (14266 + pens + desem)) x 43%*/
					limite = perceptorBean.getValorAsBigDecimal("retrib").subtract(BD14266.add(perceptorBean.getValorAsBigDecimal("pension")).add(perceptorBean.getValorAsBigDecimal("desem")))
							.multiply(LIMITE);
				}
				else if (numdes>1){
					limite = perceptorBean.getValorAsBigDecimal("retrib").subtract(BD15803.add(perceptorBean.getValorAsBigDecimal("pension")).add(perceptorBean.getValorAsBigDecimal("desem")))
							.multiply(LIMITE);
				}

				break;
			case 2:
				if(numdes==0){
					/** (retribuciones - (13696 + pens + desem)) x 43% */
					limite = perceptorBean.getValorAsBigDecimal("retrib").subtract(BD13696.add(perceptorBean.getValorAsBigDecimal("pension")).add(perceptorBean.getValorAsBigDecimal("desem")))
							.multiply(LIMITE);
				}
				else if (numdes==1){
					limite = perceptorBean.getValorAsBigDecimal("retrib").subtract(BD14985.add(perceptorBean.getValorAsBigDecimal("pension")).add(perceptorBean.getValorAsBigDecimal("desem")))
							.multiply(LIMITE);
				}
				else if (numdes>1){
					limite = perceptorBean.getValorAsBigDecimal("retrib").subtract(BD17138.add(perceptorBean.getValorAsBigDecimal("pension")).add(perceptorBean.getValorAsBigDecimal("desem")))
							.multiply(LIMITE);
				}
				break;
			case 3:
				if(numdes==0){
					/** (retribuciones - (12000 + pens + desem)) x 43% */
					limite = perceptorBean.getValorAsBigDecimal("retrib").subtract(BD12000.add(perceptorBean.getValorAsBigDecimal("pension")).add(perceptorBean.getValorAsBigDecimal("desem")))
							.multiply(LIMITE);
				}
				else if (numdes==1){
					limite = perceptorBean.getValorAsBigDecimal("retrib").subtract(BD12607.add(perceptorBean.getValorAsBigDecimal("pension")).add(perceptorBean.getValorAsBigDecimal("desem")))
							.multiply(LIMITE);
				}
				else if (numdes>1){
					limite = perceptorBean.getValorAsBigDecimal("retrib").subtract(BD13275.add(perceptorBean.getValorAsBigDecimal("pension")).add(perceptorBean.getValorAsBigDecimal("desem")))
							.multiply(LIMITE);
				}
				break;
			default:
				// Any other situfam value leaves no cap.
				limite = PerceptorBeanTipos.CERO;
				break;
			}		

			/** si cuota > límite (mayor que 0) --> cuota = límite*/
			if(perceptorBean.getValorAsBigDecimal("cuota").compareTo(limite)>0 && limite.compareTo(PerceptorBeanTipos.CERO)>0){
				perceptorBean.setValor("cuota",limite);
			}
		}
		base1 = null;
		base2 = null;
		cuota1_1 = null;
		cuota1_2 = null;
		limite = null;
	}

	// APLICACION DE LA ESCALA
	private static BigDecimal escala(final BigDecimal blt)
	{
		// Progressive scale. The bracket is chosen by strict less-than, so a value exactly on a
		// bound such as 20200 uses the higher bracket, which gives the same amount because the
		// accumulated constants match. Example: 25000 falls in the third bracket, giving 4225.50 +
		// 4800 × 0.30 = 5665.50.
		BigDecimal cuota;
		if(blt.compareTo(BD12450)<0){
			cuota = blt.multiply(BD019);
		}
		else if (blt.compareTo(BD20200)<0){
			cuota= BD236550.add((blt.subtract(BD12450)).multiply(BD024));
		}
		else if (blt.compareTo(BD35200)<0){
			cuota = BD42255.add((blt.subtract(BD20200)).multiply(BD030));
		}
		else if (blt.compareTo(BD60000)<0){
			cuota = BD872550.add((blt.subtract(BD35200)).multiply(BD037));
		}
		else {
			cuota = BD1790150.add((blt.subtract(BD60000)).multiply(BD045)); 
		}
		return cuota;
	}

	private static void rendimientosExentosDeRetencion(final PerceptorBean perceptorBean)
	{
		// exentos is reset first, so a value from a previous run never survives. Pay up to 17138
		// plus pension and desem is then checked against the threshold for situfam and numdes. For
		// example, situfam 3 with no descendants and retrib 11000 is exempt because 11000 is not
		// above 12000.
		perceptorBean.setValor("exentos",false);
		/** Rendimientos exentos de retención: límite */
		if(perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD17138.add(perceptorBean.getValorAsBigDecimal("pension")).add(perceptorBean.getValorAsBigDecimal("desem")))<=0){
			/** Situación familiar 1, 2 , 3 */
			final Integer situfam = (Integer)perceptorBean.getValor("situfam");
			/** número hijos 0, 1, >1*/
			final Integer numdes = (Integer)perceptorBean.getValor("numdes");

			// Situation 1 only has thresholds for one descendant and for more than one, so with
			// zero descendants nothing becomes exempt here.
			if(situfam==1){		

				BigDecimal aux = BD14266.add(perceptorBean.getValorAsBigDecimal("pension")).add(perceptorBean.getValorAsBigDecimal("desem"));
				boolean retribmenoroigualaux = perceptorBean.getValorAsBigDecimal("retrib").compareTo(aux) <= 0;
				if(numdes==1 && retribmenoroigualaux){
					perceptorBean.setValor("exentos",true);
				}
				else{	
					aux = aux = BD15803.add(perceptorBean.getValorAsBigDecimal("pension")).add(perceptorBean.getValorAsBigDecimal("desem"));
					retribmenoroigualaux = perceptorBean.getValorAsBigDecimal("retrib").compareTo(aux) <= 0;
					if(numdes>1 && retribmenoroigualaux){
						perceptorBean.setValor("exentos",true);
					}
				}
				
			}
			else if(situfam==2){
				BigDecimal aux = BD13696.add(perceptorBean.getValorAsBigDecimal("pension")).add(perceptorBean.getValorAsBigDecimal("desem"));
				boolean retribmenoroigualaux = perceptorBean.getValorAsBigDecimal("retrib").compareTo(aux) <= 0;
				if(numdes==0 && retribmenoroigualaux){
					perceptorBean.setValor("exentos",true);
				}
				else{
					aux = BD14985.add(perceptorBean.getValorAsBigDecimal("pension")).add(perceptorBean.getValorAsBigDecimal("desem"));
					retribmenoroigualaux = perceptorBean.getValorAsBigDecimal("retrib").compareTo(aux) <= 0;
					if(numdes==1 && retribmenoroigualaux){
						perceptorBean.setValor("exentos",true);
					}
					else{
						aux = BD17138.add(perceptorBean.getValorAsBigDecimal("pension")).add(perceptorBean.getValorAsBigDecimal("desem"));
						retribmenoroigualaux = perceptorBean.getValorAsBigDecimal("retrib").compareTo(aux) <= 0;
						if(numdes>1 && (retribmenoroigualaux)){
							perceptorBean.setValor("exentos",true);
						}
					}
				}
			}
			else if(situfam==3){
				BigDecimal aux = BD12000.add(perceptorBean.getValorAsBigDecimal("pension")).add(perceptorBean.getValorAsBigDecimal("desem"));
				boolean retribmenoroigualaux = perceptorBean.getValorAsBigDecimal("retrib").compareTo(aux) <= 0;
				/**  (retribuciones no superiores a 12000 + pens + desem)*/
				if(numdes==0 && retribmenoroigualaux){
					perceptorBean.setValor("exentos",true);
				}
				/**   retribuciones 12607 + pens + desem*/
				else{
					aux = BD12607.add(perceptorBean.getValorAsBigDecimal("pension")).add(perceptorBean.getValorAsBigDecimal("desem"));
					retribmenoroigualaux = perceptorBean.getValorAsBigDecimal("retrib").compareTo(aux) <= 0;
					if(numdes==1 && retribmenoroigualaux){
						perceptorBean.setValor("exentos",true);
					}
					else{
						aux = BD13275.add(perceptorBean.getValorAsBigDecimal("pension")).add(perceptorBean.getValorAsBigDecimal("desem"));
						retribmenoroigualaux = perceptorBean.getValorAsBigDecimal("retrib").compareTo(aux) <= 0;
						if(numdes>1 && retribmenoroigualaux){
							perceptorBean.setValor("exentos",true);
						}
					}
				}
			}
		}
	}

	// BASE PARA CALCULAR TIPO RETENCION
	private static void baseParaCalcularElTipoDeretencion(final PerceptorBean perceptorBean)
	{
		/** Reducciones aplicables sobre el rendimiento neto reducido */
		perceptorBean.setValor("redu",
				perceptorBean
						.getValorAsBigDecimal("pension").add(perceptorBean.getValorAsBigDecimal("hijos")).add(perceptorBean.getValorAsBigDecimal("desem")).add(perceptorBean.getValorAsBigDecimal("conyuge")));

		// base = rntredu minus the reductions, or zero when the reductions reach or exceed it. For
		// example, rntredu 15000 with pension 600 gives 14400.
		if(perceptorBean.getValorAsBigDecimal("rntredu").compareTo(perceptorBean.getValorAsBigDecimal("redu"))>0){
			perceptorBean.setValor("base",perceptorBean.getValorAsBigDecimal("rntredu").subtract(perceptorBean.getValorAsBigDecimal("redu")));
		}
		else{
			perceptorBean.setValor("base",PerceptorBeanTipos.CERO);
		}
	}

	// MINIMOS  PERSONAL Y FAMILIAR
	private static void minimoPersonalYFamiliar(final PerceptorBean perceptorBean)
	{
		// Each sub-step writes its own key before the sum reads it, so mincon, mindes, minas and
		// mindis must all be computed here first.
		minimoDelContribuyente(perceptorBean);	
		minimoPorDescendientesMenor25AniosODiscapacitados(perceptorBean);
		minimoPorAscendientesMayor65AniosODiscapacitados(perceptorBean);
		minimoPorDiscapacidad(perceptorBean);

		perceptorBean.setValor("minperfa",
				perceptorBean.getValorAsBigDecimal("mincon").add(perceptorBean.getValorAsBigDecimal("mindes")).
				add(perceptorBean.getValorAsBigDecimal("minas")).add(perceptorBean.getValorAsBigDecimal("mindis")));
	}

	// MINIMOS POR DISCAPACIDAD
	private static void minimoPorDiscapacidad(final PerceptorBean perceptorBean)
	{
		minimoPorDiscapacidadDelContribuyente(perceptorBean);
		minimoPordiscapacidadDeDescendientesYAscendientes(perceptorBean);
		perceptorBean.setValor("mindis",
				perceptorBean.getValorAsBigDecimal("mindisc").add(perceptorBean.getValorAsBigDecimal("mdisdeas")));
	}

	
	private static void minimoPordiscapacidadDeDescendientesYAscendientes(final PerceptorBean perceptorBean)
	{
		
		// Descendant amounts weight each value by UNO or UNMEDIO from isPorEntero. Discapacidad 1
		// gives 3000 and level 2 gives 9000, plus 3000 assistance for level 2 or for level 1 with
		// reduced mobility. A por entero descendant at level 2 adds 9000 + 3000 = 12000.
		@SuppressWarnings("unchecked")
		final List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");
		final int tamDesc = descendientes.size(); 
		BigDecimal disDes = PerceptorBeanTipos.CERO;
		BigDecimal asisDesc = PerceptorBeanTipos.CERO;
		
		for (int i = 0; i < tamDesc; i++) {
			// Index i reads the sorted list, whose size matches the input list once
			// ordenarDescendientes has run.
			final DescendienteBean d = (DescendienteBean)perceptorBean.getValor(DESCENDIENTES_ORDENADOS,i);
			final BigDecimal porEntero = d.isPorEntero()?PerceptorBeanTipos.UNO:PerceptorBeanTipos.UNMEDIO;
			final int disca = d.getDiscapacidad();
			if(disca == 1) {
				disDes = disDes.add(BD3000.multiply(porEntero));
			}
			else if(disca == 2) {
				disDes =disDes.add(BD9000.multiply(porEntero));	
			}
			if(disca == 2 || (disca == 1 && d.isMovilidadReducida())) {
				asisDesc = asisDesc.add(BD3000.multiply(porEntero));
			}
		}
		perceptorBean.setValor("disdes",disDes.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("asisdes",asisDesc.setScale(2, BigDecimal.ROUND_HALF_UP));
			
		@SuppressWarnings("unchecked")
		final List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
		final int tamAsc = ascendientes.size(); 
		BigDecimal disAsc = PerceptorBeanTipos.CERO;
		BigDecimal asisAsc = PerceptorBeanTipos.CERO;

		// Ascendant amounts are split by convivencia instead: at level 1 with reduced mobility and
		// convivencia 2, the result is 3000/2 + 3000/2 = 3000. Divisions keep ten decimals, and
		// the sums are rounded to cents only at the end.
		for (int i = 0; i < tamAsc; i++) {
			final AscendienteBean a = ascendientes.get(i);
			final BigDecimal convivencia = new BigDecimal(a.getConvivencia());
			final int disca = a.getDiscapacidad();
			if(disca == 1) {
				disAsc = disAsc.add(BD3000.divide(convivencia,10,BigDecimal.ROUND_HALF_UP));
			}
			else if(disca == 2) {
				disAsc = disAsc.add(BD9000.divide(convivencia,10,BigDecimal.ROUND_HALF_UP));	
			}
			if(disca == 2 || (disca == 1 && a.isMovilidadReducida())) {
				asisAsc = asisAsc.add(BD3000.divide(convivencia,10,BigDecimal.ROUND_HALF_UP));
			}
			
		}
		perceptorBean.setValor("disas",disAsc.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("asisas",asisAsc.setScale(2, BigDecimal.ROUND_HALF_UP));

		perceptorBean.setValor("mdisdeas",
				perceptorBean.getValorAsBigDecimal("disdes").add(perceptorBean.getValorAsBigDecimal("disas")).
				add(perceptorBean.getValorAsBigDecimal("asisdes")).add(perceptorBean.getValorAsBigDecimal("asisas")));
	}

	private static void minimoPorDiscapacidadDelContribuyente(final PerceptorBean perceptorBean)
	{
		// The payee's own amounts follow the same levels: 9000 or 3000, plus 3000 assistance for
		// level 2 or for level 1 with movilper.
		final Integer discaper = (Integer)perceptorBean.getValor("discaper");

		if(discaper==2){
			perceptorBean.setValor("disper",BD9000);
		}
		else if(discaper==1){
			perceptorBean.setValor("disper",BD3000);
		}
		else{
			perceptorBean.setValor("disper",PerceptorBeanTipos.CERO);
		}

		if (discaper==2 || (discaper == 1 && (Boolean)perceptorBean.getValor("movilper"))){
			perceptorBean.setValor("asisper",BD3000);
		}
		else{
			perceptorBean.setValor("asisper",PerceptorBeanTipos.CERO);
		}

		perceptorBean.setValor("mindisc",
				(perceptorBean.getValorAsBigDecimal("disper")).add(perceptorBean.getValorAsBigDecimal("asisper")));
	}

	private static void minimoPorAscendientesMayor65AniosODiscapacitados(final PerceptorBean perceptorBean)
	{
		// Each ascendant adds 1150 split by convivencia, plus 1400 more when older than 74 in
		// 2018. An ascendant born in 1940 with convivencia 2 adds 575 + 700 = 1275.
		BigDecimal as65 = PerceptorBeanTipos.CERO;
		BigDecimal as75 = PerceptorBeanTipos.CERO;

		@SuppressWarnings("unchecked")
		List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
		// A null ascendant list counts as empty here.
		if(ascendientes==null){ascendientes = new ArrayList<AscendienteBean>();}
		final int nD = ascendientes.size();
		for (int i = 0; i < nD; i++)
		{
			final AscendienteBean a =ascendientes.get(i);		
			final BigDecimal convivencia = new BigDecimal(a.getConvivencia());
			as65 = as65.add(BD1150.divide(convivencia,10,BigDecimal.ROUND_HALF_UP));	
			final int anioAsc = a.getAnioNacimiento();
			final int edadAsc = 2018 - anioAsc;
			if(edadAsc>74){
				as75 = as75.add(BD1400.divide(convivencia,10,BigDecimal.ROUND_HALF_UP));
			}
		}
		perceptorBean.setValor("as65",as65.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("as75",as75.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("minas",perceptorBean.getValorAsBigDecimal("as65").add(perceptorBean.getValorAsBigDecimal("as75")));

		as65 = null;
		as75 = null;
	}

	private static void minimoPorDescendientesMenor25AniosODiscapacitados(final PerceptorBean perceptorBean)
	{
		@SuppressWarnings("unchecked")
		List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");
		
		if(descendientes==null){
			descendientes = new ArrayList<DescendienteBean>();
		}
		final int tamDesc = descendientes.size(); 
		// mindesg depends on position in the sorted list: the earliest-born descendant gets 2400,
		// the next 2700, the third 4000 and every later one 4500, each weighted by isPorEntero.
		// Three por entero children give 9100.
		BigDecimal mindesg = PerceptorBeanTipos.CERO;
		BigDecimal mindes3 = PerceptorBeanTipos.CERO;
		for (int i = 0; i < tamDesc; i++) {
			final DescendienteBean d = (DescendienteBean)perceptorBean.getValor(DESCENDIENTES_ORDENADOS,i);
			final int anioDesc = d.getAnioNacimiento();
			final BigDecimal porEntero = d.isPorEntero()?PerceptorBeanTipos.UNO:PerceptorBeanTipos.UNMEDIO;

			switch(i){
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
			final int anioAdop = d.getAnioAdopcion();
			/* menores de 3 años: nacidos o adoptados después de 2015 */
			if(anioDesc>2015 ||
					(anioAdop>=anioDesc && anioAdop>2015)) {
				// Born after 2015, or adopted after 2015 in or after the birth year, adds 2800
				// more. A zero adoption year fails anioAdop > 2015, so only the birth year counts.
				mindes3 = mindes3.add(BD2800.multiply(porEntero));
			}
		}
		perceptorBean.setValor("mindesg",mindesg.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("mindes3",mindes3.setScale(2, BigDecimal.ROUND_HALF_UP));

		mindesg = null;
		mindes3 = null;
		perceptorBean.setValor("mindes",perceptorBean.getValorAsBigDecimal("mindesg").add(perceptorBean.getValorAsBigDecimal("mindes3")));
	}

	private static void minimoDelContribuyente(final PerceptorBean perceptorBean)
	{
		// mincon = 5550, plus 1150 when older than 64 and 1400 more when older than 74, all
		// measured against 2018. Someone born in 1940 gets 8100, and the clamp below keeps mincon
		// at or below 8100.
		perceptorBean.setValor("minper", BD5550);

		final long edad = 2018 - (Integer)perceptorBean.getValor("anoper");
		if(edad>64){
			perceptorBean.setValor("per65",BD1150);

		}
		else {
			perceptorBean.setValor("per65",PerceptorBeanTipos.CERO);
		}

		if(edad>74){
			
			perceptorBean.setValor("per75",BD1400);
		}
		else {

			perceptorBean.setValor("per75",PerceptorBeanTipos.CERO);
		}
		perceptorBean.setValor("mincon",perceptorBean.getValorAsBigDecimal("minper").add(perceptorBean.getValorAsBigDecimal("per65")).add(perceptorBean.getValorAsBigDecimal("per75")));

		/** mínimo del contribuyente no superior a 8100 */

		if (perceptorBean.getValorAsBigDecimal("mincon").compareTo(BD8100)>0) {
			perceptorBean.setValor("mincon",BD8100);
		}
	}

	private static void reduccionPorSerDesempleado(final PerceptorBean perceptorBean)
	{
		/** si está desemplado 1200 */
		if((Integer)perceptorBean.getValor("situper")==3){
			// situper 3 gives desem 1200. desem lowers the base and also raises the exemption and
			// cap thresholds.
			perceptorBean.setValor("desem",BD1200);
		}
		else {
			perceptorBean.setValor("desem",PerceptorBeanTipos.CERO);
		}
		
	}

	private static void reduccionMasDe2Descendientes(final PerceptorBean perceptorBean)
	{
		/** Más de dos hijos 600 anuales */
		final Integer numdes = (Integer)perceptorBean.getValor("numdes");

		// More than two descendants gives hijos 600, using the numdes counted in validar.
		if(numdes>2){
			perceptorBean.setValor("hijos",BD600);
		}
		else {
			perceptorBean.setValor("hijos",PerceptorBeanTipos.CERO);
		}
		
	}

	private static void reduccionPensionistaDeLaSSOClasesPasivas(final PerceptorBean perceptorBean)
	{
		/** si es pensionista de clases pasivas o ss 600, 0 en caso contrario */
		if((Integer)perceptorBean.getValor("situper")==2){
			// situper 2 gives pension 600. pension lowers the base and also raises the exemption
			// and cap thresholds.
			perceptorBean.setValor("pension",	BD600);
		}
		else {
			perceptorBean.setValor("pension",PerceptorBeanTipos.CERO);
		}
		
	}

	/**
	 * otrosgastos = 2000 general, plus 2000 when movil, plus 7750 or 3500 for an active payee
	 * (situper 1) with a disability. It is capped at retrib minus cotizaciones and zeroed when
	 * that difference is negative. With retrib 20000, cotizaciones 1000, movil, and discaper 1
	 * without movilper, otrosgastos is 7500 and gastos is 8500.
	 */
	private static void calculosGastosDeducibles(final PerceptorBean perceptorBean)
	{
		/**gastos generales deducibles */
		perceptorBean.setValor("gastosgen",BD2000);

		if ((Boolean)perceptorBean.getValor("movil")) {
			/** si necesita movilidad */
			perceptorBean.setValor("incregasmovil", BD2000);
		}
		else{
			perceptorBean.setValor("incregasmovil", PerceptorBeanTipos.CERO);
		}
		final int situper = (Integer)perceptorBean.getValor("situper");

		if(situper==1) {
			final int discaper = (Integer)perceptorBean.getValor("discaper");
			if(discaper==2 || (discaper == 1 && (Boolean)perceptorBean.getValor("movilper"))){
				perceptorBean.setValor("incregasdistra", BD7750);
			}
			/** si es activo en caso de discapcidad de minusvalia */
			else if(discaper==1){
				perceptorBean.setValor("incregasdistra", BD3500);
			}
			else {
				perceptorBean.setValor("incregasdistra", PerceptorBeanTipos.CERO);
			}
		}
		else {
			perceptorBean.setValor("incregasdistra", PerceptorBeanTipos.CERO);
		}

		perceptorBean.setValor("otrosgastos",perceptorBean.getValorAsBigDecimal("gastosgen").add(perceptorBean.getValorAsBigDecimal("incregasmovil")).add(perceptorBean.getValorAsBigDecimal("incregasdistra")));

		// valor is the pay left after cotizaciones, and otrosgastos cannot exceed it: retrib 3000
		// with cotizaciones 500 limits otrosgastos to 2500.
		BigDecimal valor = perceptorBean.getValorAsBigDecimal("retrib").subtract(perceptorBean.getValorAsBigDecimal("cotizaciones"));
		if (valor.compareTo(PerceptorBeanTipos.CERO)<0){
			perceptorBean.setValor("otrosgastos",PerceptorBeanTipos.CERO);
		}
		else if(perceptorBean.getValorAsBigDecimal("otrosgastos").compareTo(valor)>0){
			perceptorBean.setValor("otrosgastos",valor);	
		}

		// gastos = cotizaciones + the capped otrosgastos. Only otrosgastos feeds rntredu, since
		// rnt already subtracts cotizaciones.
		perceptorBean.setValor("gastos",perceptorBean.getValorAsBigDecimal("cotizaciones").add(perceptorBean.getValorAsBigDecimal("otrosgastos")));
	}

	/**
	 * rnt = retrib minus irregular1, irregular2 and cotizaciones, floored at zero.
	 */
	private static void rendimientoNetoTrabajo(final PerceptorBean perceptorBean)
	{
		/** RNT*/
		perceptorBean.setValor("rnt",
				PerceptorBeanTipos.CERO.max(perceptorBean.getValorAsBigDecimal("retrib").subtract(perceptorBean.getValorAsBigDecimal("irregular1"))
						.subtract(perceptorBean.getValorAsBigDecimal("irregular2")).subtract(perceptorBean.getValorAsBigDecimal("cotizaciones"))));
	
	}

	private static void reduccionPorObtencionDeRendimientosDelTrabajo(final PerceptorBean perceptorBean)
	{
		reduccionDeCaracterGeneral(perceptorBean);
	}

	private static void reduccionDeCaracterGeneral(final PerceptorBean perceptorBean)
	{
		
		// red20 is 3700 up to rnt 11250, falls by 1.15625 per euro above that, and is zero above
		// 14450. rnt 12000 gives 3700 - 750 × 1.15625 = 2832.8125, stored as 2832.81. At 14450 it
		// reaches zero, because 3200 × 1.15625 = 3700.
		if(perceptorBean.getValorAsBigDecimal("rnt").compareTo(BD11250)<=0) {
			perceptorBean.setValor("red20",BD3700);
		}
		else if(perceptorBean.getValorAsBigDecimal("rnt").compareTo(BD14450)<=0) {
			final BigDecimal valor = perceptorBean.getValorAsBigDecimal("rnt").subtract(BD11250);
			final BigDecimal valor2 = BD115625.multiply(valor);
			final BigDecimal red20 = BD3700.subtract(valor2);
			// The value is rounded half up to cents before it is stored, and the string round trip
			// keeps that scale.
			perceptorBean.setValor("red20", new BigDecimal(red20.setScale(2,BigDecimal.ROUND_HALF_UP)+""));
		}
		else {
			perceptorBean.setValor("red20", PerceptorBeanTipos.CERO);
		}
		
	}

	private static void rendimientoNetoReducido(final PerceptorBean perceptorBean)
	{
		// rntredu = rnt - otrosgastos - red20, floored at zero. otrosgastos was capped against
		// retrib minus cotizaciones, not against rnt, so this floor is what keeps rntredu
		// non-negative.
		perceptorBean.setValor("rntredu",
				perceptorBean.getValorAsBigDecimal("rnt").subtract(perceptorBean.getValorAsBigDecimal("otrosgastos")).subtract(perceptorBean.getValorAsBigDecimal("red20"))
				);

		perceptorBean.setValor("rntredu",perceptorBean.getValorAsBigDecimal("rntredu").max(PerceptorBeanTipos.CERO));
	}

	@SuppressWarnings("static-method")
	public PerceptorBean createPerceptorBean() {
		return new PerceptorBeanImpl();
	}

	@SuppressWarnings("static-method")
	public List<ErrorValidacionBean> getErrores(final PerceptorBean perceptorBean) {
		// Returns a read-only view of the bean's list, so callers see later additions but cannot
		// change the list through this reference.
		return Collections.unmodifiableList(perceptorBean.getErr());
	}

	/**
	 * Sorts the descendants first, then counts over the sorted copy. Those under 3 or adopted
	 * after 2015 go to numdes3; the rest go to numdes325 when under 25 or disabled. The first
	 * three positions set comhijo1 to comhijo3, later ones count in numdesmas3, and disability
	 * levels 1 and 2 are counted separately. Each counter has an en variant that counts only por
	 * entero descendants.
	 */
	private void calculoYComputoDeDescendientes(final PerceptorBean perceptorBean) {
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

		ordenarDescendientes(perceptorBean);

		@SuppressWarnings("unchecked")
		final List<DescendienteBean> descendientesOrdenados = (List<DescendienteBean>) perceptorBean.getValor(DESCENDIENTES_ORDENADOS);
		String comhijo1 = "";
		String comhijo2 = "";
		String comhijo3 = "";
		final int nD = descendientesOrdenados.size();
		for (int i = 0; i < nD; i++) {
			final DescendienteBean descendiente = descendientesOrdenados.get(i);
			final int anioDesc = descendiente.getAnioNacimiento();
			final int edadDesc = 2018 - anioDesc;
			final int anioAdop = descendiente.getAnioAdopcion();
			final BigDecimal porEntero = descendiente.isPorEntero()?PerceptorBeanTipos.UNO:PerceptorBeanTipos.UNMEDIO;
			final int disca = descendiente.getDiscapacidad();
			numDesc++;
			// An adoption year of 0 passes anioAdop <= 2015, so a non-adopted child aged 3 or more
			// enters this branch. A 26-year-old without a disability passes the outer test but is
			// counted in neither group.
			if(edadDesc>=3 &&
				anioAdop<=2015){
				if((edadDesc>=3 && edadDesc<25)||
					(edadDesc>=25 && disca!=0)){
					numDes325++;
					if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
						numDes325En++;
					}
				}
			}
			else {
				numDes3++;
				if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
					numDes3En++;
				}
			}

			// numDesc was incremented above, so it is the one-based position of this descendant in
			// the sorted list.
			switch (numDesc) {
			case 1:
				comhijo1 = porEntero.compareTo(PerceptorBeanTipos.UNO) == 0?POR_ENTERO:POR_MITAD;
				break;
			case 2:
				comhijo2 = porEntero.compareTo(PerceptorBeanTipos.UNO) == 0?POR_ENTERO:POR_MITAD;
				break;
			case 3:
				comhijo3 = porEntero.compareTo(PerceptorBeanTipos.UNO) == 0?POR_ENTERO:POR_MITAD;
				break;
				/* más de 3 hijos */
			default:
				numDesMas3++;
				if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
					numDesMas3En++;
				}
				break;
			}

			if(disca == 1) {
				numDes3365++;
				if(descendiente.isMovilidadReducida()) {
					numDescMov++;
				}
				if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
					numDes3365En++;
					if(descendiente.isMovilidadReducida()) {
						numDescMovEn++;
					}
				}
			}
			else if(disca == 2) {
				numDes65++;
				if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
					numDes65En++;
				}
			}
		}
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

	/**
	 * Counts ascendants by age and disability, with en variants counting only convivencia 1. Those
	 * over 74 go to numas75a; those aged 65 to 74, or younger with a disability, go to numas65a.
	 * Discapacidad 1 and 2 are counted separately, and level 1 with reduced mobility is also
	 * counted in numasmov.
	 */
	private static void calculoYComputoDeAscendientes(final PerceptorBean perceptorBean) {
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

		@SuppressWarnings("unchecked")
		final List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
		final int nD = ascendientes.size();
		for (int i = 0; i < nD; i++) {
			final AscendienteBean ascendiente = ascendientes.get(i);
			final BigDecimal convivencia = new BigDecimal(ascendiente.getConvivencia());
			final int edadAs = 2018 - ascendiente.getAnioNacimiento();
			final int disca = ascendiente.getDiscapacidad();
			numAsc++;
			// The age groups are exclusive through else-if, while the disability counts below are
			// taken independently, so one ascendant can appear in both.
			if(edadAs>74){
				numAs75A++;
				if (convivencia.intValue() == 1) {
					numAs75AEn++;
				}
			}
			else if((edadAs<=74 && edadAs>64)||(edadAs<=64 && disca!=0)){
				numAs65A++;
				if (convivencia.intValue() == 1) {
					numAs65AEn++;
				}
			}
			if(disca == 1){
				numAs3365++;
				if (convivencia.intValue() == 1) {
					numAs3365En++;
				}
				if(ascendiente.isMovilidadReducida()){
					numAsMov++;
					if (convivencia.intValue() == 1) {
						numAsMovEn++;
					}
				}
			}
			else if(disca == 2) {
				numAs65++;
				if (convivencia.intValue() == 1) {
					numAs65En++;
				}
			}
		}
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

	/**
	 * regularizacion becomes true as soon as any cause from index 1 is marked. Index 0 is ignored,
	 * and an all-false array gives false.
	 */
	private static void setRegularizacion(final PerceptorBean perceptorBean) {
		final boolean[] causa = (boolean[])perceptorBean.getValor("causa");
		boolean regularizacion=false;
		for(int i=1;i<causa.length;i++){
			if((Boolean)perceptorBean.getValor("causa",i)) {
				regularizacion=true;
				break;
			}
		}
		perceptorBean.setValor("regularizacion", regularizacion);
	}

	/**
	 * An empty string passes because the loop never runs. validar catches the blank case with its
	 * trim test before reaching this call.
	 */
	static private boolean validaNifMayus(final String nif){
		boolean ret=true;

		int i = 0;
		int length = nif.length();
		for(;i<length;i++) {
			if(VALIDOSNIF.indexOf(nif.charAt(i))==-1) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * Delegates to ValidaNif.validaNombre, passing the arguments in that method's order.
	 */
	private static boolean validaNombrePerceptor(final String nombre,final int resul){
		return ValidaNif.validaNombre(resul,nombre);
	}

	/**
	 * Rebuilds the sorted list in place. It is cleared, filled with copies of one new bean so that
	 * Collections.copy has a destination of the right size, overwritten element by element, then
	 * sorted by ascending birth year. The sort is stable, so descendants born in the same year
	 * keep their input order. The list returned by getValor must be mutable.
	 */
	protected void ordenarDescendientes(final PerceptorBean perceptorBean)
	{
		@SuppressWarnings("unchecked")
		final List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");
		@SuppressWarnings("unchecked")
		final List<DescendienteBean> descendientesOrdenados = (List<DescendienteBean>) perceptorBean.getValor(DESCENDIENTES_ORDENADOS);

		descendientesOrdenados.clear();
		descendientesOrdenados.addAll(Collections.nCopies(descendientes.size(), perceptorBean.createDescendienteBean()));
		Collections.copy(descendientesOrdenados, descendientes);
		Collections.sort(descendientesOrdenados, new Comparator<DescendienteBean>() {
			public int compare(final DescendienteBean o1, final DescendienteBean o2) {
				// Subtraction works as a comparator here because birth years are small ints whose
				// difference cannot overflow.
				return o1.getAnioNacimiento() - o2.getAnioNacimiento();
			}
		});

		perceptorBean.setValor(DESCENDIENTES_ORDENADOS, descendientesOrdenados);
	}

	/**
	 * Returns false as soon as one descendant was born after 2000, or was born in 2000 or earlier
	 * with discapacidad 2. An empty list gives true.
	 */
	public boolean avisoMonoparental(final PerceptorBean perceptorBean) {
		boolean ok=true;

		@SuppressWarnings("unchecked")
		final List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");
		int i = 0, nD = descendientes.size();;
		for (i = 0; i < nD; i++) {
			final DescendienteBean d =descendientes.get(i);		
			final int anioDesc = d.getAnioNacimiento();
			final int disca = d.getDiscapacidad();
			if(anioDesc>2000){
				ok = false;
				break;
			}
			else if(anioDesc<=2000 && disca == 2){
				ok = false;
				break;
			}

		}
		return ok;
	}

	/**
	 * Warns when tipoa does not match the rate actually withheld so far, and only for
	 * regularizations without causes 9, 10 and 11. Retenido / percibido, truncated to four
	 * decimals, is compared with tipoa / 100. Retenido 1500 over percibido 10000 gives 0.1500, and
	 * tipoa 16 gives 0.16, a gap of 0.01.
	 */
	public boolean avisoTipoA(final PerceptorBean perceptorBean) {
		if(!(Boolean)perceptorBean.getValor("regularizacion")) return false;

		final boolean[] causa = (boolean[])perceptorBean.getValor("causa");
		if(!causa[9] && !causa[11] && !causa[10]) {

			final BigDecimal tipoACalculado = 
				perceptorBean.getValorAsBigDecimal("retenido").divide(
					perceptorBean.getValorAsBigDecimal("percibido"),10,BigDecimal.ROUND_HALF_UP).setScale(4, BigDecimal.ROUND_DOWN);
			final BigDecimal porcentajeTipoA = perceptorBean.getValorAsBigDecimal("tipoa").divide(BigDecimal.valueOf(100));
			BigDecimal diferencia = porcentajeTipoA.subtract(tipoACalculado).abs();
			// compareTo yields zero or more when MARGEN_ERROR_TIPO covers the gap, which means no
			// warning. Only a gap strictly above the margin returns true.
			final int resultado = PerceptorBeanTipos.MARGEN_ERROR_TIPO.compareTo(diferencia);
			diferencia = null;
			if(resultado == 0 || resultado > 0) {
				return false;
			}
			return true;
		}
		else {
			return false;
		}		
	}

	/**
	 * Warns when a regularization without causes 9, 10 or 11 has basea at zero. validar itself
	 * forces basea to zero only for those three causes.
	 */
	public boolean avisosBaseA(final PerceptorBean perceptorBean) {
		if(!(Boolean)perceptorBean.getValor("regularizacion")) return false;

		final boolean[] causa = (boolean[])perceptorBean.getValor("causa");
		if(!causa[11] && !causa[10] && !causa[9] && perceptorBean.getValorAsBigDecimal("basea").compareTo(PerceptorBeanTipos.CERO) == 0){
			return true;
		}
		return false;
	}

	/**
	 * Warns for cause 11 when retrib is below percibido. validar itself rejects retrib at or below
	 * percibido with R9061.
	 */
	public boolean avisosRetribA(final PerceptorBean perceptorBean) {
		if((Boolean)perceptorBean.getValor("regularizacion") && (Boolean)perceptorBean.getValor("causa",11) &&
			perceptorBean.getValorAsBigDecimal("retrib").compareTo(perceptorBean.getValorAsBigDecimal("percibido")) < 0){
			return true;
		}
		return false;
	}

	/**
	 * Checks that need calcular's results (base, minperfa, minopago), so it must run after
	 * calcular. Cause 1 with an unchanged base and cause 2 with an unchanged minimum are rejected,
	 * as is a negative minopago when an earlier reduction was entered. The return value also
	 * counts errors from validar still in the list.
	 */
	@SuppressWarnings("static-method")
	public boolean validarPostCalculos(final PerceptorBean perceptorBean) {
		final boolean[] causa = (boolean[])perceptorBean.getValor("causa");
		if(causa[1] && perceptorBean.getValorAsBigDecimal("base").compareTo(perceptorBean.getValorAsBigDecimal("basea")) == 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9083","De los datos introducidos no se desprende que se hayan producido variaciones en la base para determinar el tipo de retención, lo cual es incompatible con la causa de regularización consignada.",ERR_BASEA,-1));
		}
		if(causa[2] && perceptorBean.getValorAsBigDecimal("minperfa").compareTo(perceptorBean.getValorAsBigDecimal("minperfaa")) == 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9084","De los datos introducidos no se desprende que se hayan producido variaciones en el mínimo personal y familiar para determinar el tipo de retención, lo cual es incompatible con la causa deregularización consignada.",ERR_MINPERFAA,-1));
		}
		if((Boolean)perceptorBean.getValor("regularizacion") && perceptorBean.getValorAsBigDecimal("minopagoa").compareTo(PerceptorBeanTipos.CERO) != 0 && perceptorBean.getValorAsBigDecimal("minopago").compareTo(PerceptorBeanTipos.CERO) < 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9085","La cantidad consignada en importe de la minoración por pagos de préstamos para la vivienda determinado antes de la regularización es incorrecta.",ERR_MINOPAGOA,-1));
		}
		return perceptorBean.getErr().isEmpty();
	}

	/**
	 * Reads version.mc from a properties resource on the classpath. An IOException is swallowed,
	 * which leaves the properties empty so null is returned.
	 */
	public String getVersion() {
		final Properties prop = new Properties();
		try
		{
			prop.load(getClass().getResourceAsStream("/WEB-INF/modelo.properties"));
		}
		catch (IOException e)
		{
		}
		return prop.getProperty("version.mc");
	}
	
	/**
	 * Builds a PerceptorBeanImpl from JSON through Gson, with hand-written readers for the
	 * ascendant and descendant interfaces so that their values become the Impl classes. Only read
	 * does any work, and fromJson never calls write.
	 */
	public PerceptorBean createPerceptorBeanFromJson(String perceptorJson){
		
		class AscendienteAdapter extends TypeAdapter<AscendienteBean> {

			@Override
			public void write(JsonWriter arg0, AscendienteBean arg1)
					throws IOException {
				
			}

			@Override
			public AscendienteBean read(JsonReader jsonReader) throws IOException {
				// A JSON null becomes a null entry instead of an object.
				if (jsonReader.peek() == JsonToken.NULL) {
					jsonReader.nextNull();
					return null;
				}
				// Fields absent from the object keep these defaults of zero and false.
				int anioNacimiento = 0;
				int convivencia = 0;
				int discapacidad = 0;
				boolean movilidadReducida = false;

				jsonReader.beginObject();
				String fieldname = null;

				while (jsonReader.hasNext()) {
					JsonToken token = jsonReader.peek();

					// The name is read first and its value is consumed in the same iteration. An
					// unknown name has its value skipped, so the reader stays aligned with the
					// next field.
					if (token.equals(JsonToken.NAME)) {
						//get the current token
						fieldname = jsonReader.nextName();
					}

					if ("anioNacimiento".equals(fieldname)) {
						//move to next token
						anioNacimiento = (int)jsonReader.nextInt();
					}
					else if ("convivencia".equals(fieldname)) {
						convivencia = (int)jsonReader.nextInt();
					}
					else if ("discapacidad".equals(fieldname)) {
						discapacidad = (int)jsonReader.nextInt();;
					}
					else if ("movilidadReducida".equals(fieldname)) {
						movilidadReducida =  jsonReader.nextBoolean();
					}
					else{
						jsonReader.skipValue();
					}
				}
				jsonReader.endObject();
				return new AscendienteBeanImpl(anioNacimiento, convivencia, discapacidad, movilidadReducida);
			}
		}
		
		class DescendienteAdapter extends TypeAdapter<DescendienteBean> {

			@Override
			public void write(JsonWriter arg0, DescendienteBean arg1)
					throws IOException {
				
			}

			@Override
			public DescendienteBean read(JsonReader jsonReader) throws IOException {
				if (jsonReader.peek() == JsonToken.NULL) {
					jsonReader.nextNull();
					return null;
				}
				int anioNacimiento = 0;
				int anioAdopcion = 0;
				boolean porEntero = false;
				int discapacidad = 0;
				boolean movilidadReducida = false;

				jsonReader.beginObject();
				String fieldname = null;

				while (jsonReader.hasNext()) {
					JsonToken token = jsonReader.peek();

					if (token.equals(JsonToken.NAME)) {
						//get the current token
						fieldname = jsonReader.nextName();
					}

					if ("anioNacimiento".equals(fieldname)) {
						//move to next token
						anioNacimiento = (int)jsonReader.nextInt();
					}
					else if ("anioAdopcion".equals(fieldname)) {
						anioAdopcion = (int)jsonReader.nextInt();
					}
					else if ("porEntero".equals(fieldname)) {
						porEntero =  jsonReader.nextBoolean();
					}
					else if ("discapacidad".equals(fieldname)) {
						discapacidad = (int)jsonReader.nextInt();;
					}
					else if ("movilidadReducida".equals(fieldname)) {
						movilidadReducida =  jsonReader.nextBoolean();
					}
					else{
						jsonReader.skipValue();
					}
				}
				jsonReader.endObject();
				return new DescendienteBeanImpl(anioNacimiento, anioAdopcion,
						porEntero, discapacidad, movilidadReducida);
			}
		}

		// The adapters are registered by interface type, so they apply to any value Gson reads
		// whose declared type is DescendienteBean or AscendienteBean, including list elements.
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(DescendienteBean.class, new DescendienteAdapter());
		gsonBuilder.registerTypeAdapter(AscendienteBean.class, new AscendienteAdapter());
		Gson customGson = gsonBuilder.create();
		
		// Malformed JSON makes fromJson throw a JsonSyntaxException.
		return customGson.fromJson(perceptorJson, PerceptorBeanImpl.class);
	}
	
}
