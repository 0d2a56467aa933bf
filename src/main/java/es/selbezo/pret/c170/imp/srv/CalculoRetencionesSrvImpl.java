/*
 * Validates and computes a withholding calculation whose inputs and results all live as keyed
 * values inside a PerceptorBean. validar first derives descendant and ascendant counts, the sorted
 * descendant list and the REGULARIZACION flag, then appends a coded ErrorValidacionBean for every
 * rule that fails and returns the bean's isCorrecto result. calcular runs a fixed chain of private
 * steps, each reading keys that earlier steps wrote, and when REGULARIZACION is set it finishes by
 * recomputing TIPOREG and IMPORTE. calcular reads NUMDES, descendientesOrdenados and
 * REGULARIZACION, which in this class only validar writes, so validar has to run first;
 * validarPostCalculos reads BASE, MINPERFA and MINOPAGO, which only calcular writes.
 * createPerceptorBeanFromJson builds the bean from JSON through Gson with custom adapters for the
 * descendant and ascendant entries.
 */
package es.selbezo.pret.c170.imp.srv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import es.selbezo.adht.jdit.api.ADHT_JDIT_Factory;
import es.selbezo.pret.c170.api.bean.AscendienteBean;
import es.selbezo.pret.c170.api.bean.DescendienteBean;
import es.selbezo.pret.c170.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c170.api.bean.PerceptorBean;
import es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c170.imp.bean.AscendienteBeanImpl;
import es.selbezo.pret.c170.imp.bean.DescendienteBeanImpl;
import es.selbezo.pret.c170.imp.bean.ErrorValidacionBeanImpl;
import es.selbezo.pret.c170.imp.bean.PerceptorBeanImpl;
import es.selbezo.pret.c200.util.ValidaNif;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Declares no instance fields; every intermediate and final figure is written into the
 * PerceptorBean passed to each call.
 */
public class CalculoRetencionesSrvImpl implements CalculoRetencionesSrv {

	/**
	 * validaNifMayus looks up each character of a NIF here with indexOf, so lowercase letters,
	 * spaces, hyphens or accented characters all make the check fail; for example a NIF ending in
	 * a lowercase z is rejected.
	 */
	public static final String VALIDOSNIF = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"; //26 letras y 10 digitos

	/**
	 * Upper bound on RETRIB for the PRESVIV rules and for the 2 per cent MINOPAGO figure;
	 * multiplied by CERODOS it gives the MINOPAGO cap, 33007.20 × 0.02 = 660.144, which HALF_UP
	 * rounding turns into 660.14.
	 */
	private static final BigDecimal LIMITE_33007_CON_20   = new BigDecimal("33007.20");
	private static final BigDecimal LIMITE_22000   = new BigDecimal("22000.00");
	/**
	 * Factor applied in rendimientosSujetosARetencion to the part of RETRIB above a per-situation
	 * amount, producing the ceiling that CUOTA may not exceed.
	 */
	private static final BigDecimal LIMITE         = new BigDecimal("0.43");
	/**
	 * The 2 per cent factor used for every MINOPAGO and MINOPAGOA computation and cap in this
	 * class.
	 */
	private static final BigDecimal CERODOS        = new BigDecimal("0.02");
	private static final BigDecimal BD1200         = new BigDecimal("1200.00");
	private static final BigDecimal BD600          = new BigDecimal("600.00");
	private static final BigDecimal BD030          = new BigDecimal("0.30");
	private static final BigDecimal BD90000        = new BigDecimal("90000.00");
	private static final BigDecimal BD5550         = new BigDecimal("5550.00");
	private static final BigDecimal BD2000         = new BigDecimal("2000.00");
	private static final BigDecimal BD1400         = new BigDecimal("1400.00");
	private static final BigDecimal BD8100         = new BigDecimal("8100.00");
	private static final BigDecimal BD11250        = new BigDecimal("11250.00");
	private static final BigDecimal BD3700         = new BigDecimal("3700.00");
	private static final BigDecimal BD14450        = new BigDecimal("14450.00");
	private static final BigDecimal BD115625       = new BigDecimal("1.15625");
	private static final BigDecimal BD7750         = new BigDecimal("7750.00");
	private static final BigDecimal BD3500         = new BigDecimal("3500.00");
	private static final BigDecimal BD1150         = new BigDecimal("1150.00");
	private static final BigDecimal BD2400         = new BigDecimal("2400.00");
	private static final BigDecimal BD2700         = new BigDecimal("2700.00");
	private static final BigDecimal BD4000         = new BigDecimal("4000.00");
	private static final BigDecimal BD4500         = new BigDecimal("4500.00");
	private static final BigDecimal BD2800         = new BigDecimal("2800.00");
	private static final BigDecimal BD9000         = new BigDecimal("9000.00");
	private static final BigDecimal BD3000         = new BigDecimal("3000.00");
	private static final BigDecimal BD1980         = new BigDecimal("1980.00");
	private static final BigDecimal BD2            = new BigDecimal("2.00");
	/**
	 * Amounts compared against RETRIB (plus PENSION and DESEM) in rendimientosExentosDeRetencion
	 * and in the CUOTA ceiling of rendimientosSujetosARetencion, chosen by SITUFAM and NUMDES.
	 */
	private static final BigDecimal BD17138        = new BigDecimal("17138.00");
	private static final BigDecimal BD14266        = new BigDecimal("14266.00");
	private static final BigDecimal BD15803        = new BigDecimal("15803.00");
	private static final BigDecimal BD13696        = new BigDecimal("13696.00");
	private static final BigDecimal BD14985        = new BigDecimal("14985.00");
	private static final BigDecimal BD12000        = new BigDecimal("12000.00");
	private static final BigDecimal BD12607        = new BigDecimal("12607.00");
	private static final BigDecimal BD13275        = new BigDecimal("13275.00");
	private static final BigDecimal BD12450        = new BigDecimal("12450.00");
	/**
	 * The remaining constants down to BD037 form the brackets and rates used by escala; each fixed
	 * sum equals the tax of the bracket below at its upper edge, so the scale has no jumps.
	 */
	private static final BigDecimal BD019          = new BigDecimal("0.19");
	private static final BigDecimal BD20200        = new BigDecimal("20200.00");
	private static final BigDecimal BD236550       = new BigDecimal("2365.50");
	private static final BigDecimal BD024          = new BigDecimal("0.24");
	private static final BigDecimal BD60000        = new BigDecimal("60000.00");
	private static final BigDecimal BD872550       = new BigDecimal("8725.50");
	private static final BigDecimal BD045          = new BigDecimal("0.45");
	private static final BigDecimal BD1790150      = new BigDecimal("17901.50");
	private static final BigDecimal BD35200        = new BigDecimal("35200.00");
	private static final BigDecimal BD42255        = new BigDecimal("4225.50");
	private static final BigDecimal BD037          = new BigDecimal("0.37");

	/*
	 * (non-Javadoc)
	 * @see es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv#validar(es.selbezo.pret.c170.api.bean.PerceptorBean, boolean)
	 */
	public boolean validar(PerceptorBean perceptorBean, boolean desdeFichero) {

		// These three steps must precede the rules: NUMDES, read further down for R9014, and
		// REGULARIZACION, read for the whole regularization block, are written only by them.
		calculoYComputoDeDescendientes(perceptorBean);
		calculoYComputoDeAscendientes(perceptorBean);
		setRegularizacion(perceptorBean);
		// Called before any addError, so the rules below add to a reset error list instead of
		// stacking on the result of an earlier call.
		perceptorBean.resetErrores();
		ValidaNif vln;
		vln = new ValidaNif();
		String nifRet = (String)perceptorBean.getValor("NIFRET");
		// The code returned by checkNif is kept in resul because validaNombre uses it when judging
		// the retenedor's name just below.
		int resul = vln.checkNif(nifRet);

		// The three NIF rules form one else-if chain, so at most one of R9001, R9002 or R9003 is
		// raised: blank first, then the character set, then the checkNif result.
		if (nifRet.trim().equals("")) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9001",
					"No existe NIF del retenedor.", "NIFRET", -1));
		} else
			if (!validaNifMayus(nifRet)) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9002",
						"El NIF del retenedor es incorrecto.", "NIFRET", -1));
		} else
			if ((resul == -1) || (!vln.isOk())) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9003",
						"El NIF del retenedor es incorrecto.", "NIFRET", -1));
		}
		// Comprobamos que el nombre/razón social del retenedor contenga sólo
		// caracteres admitidos.
		if (!ValidaNif.validaNombre(resul, (String)perceptorBean.getValor("APERET"))) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9004",
					"Contenido incorrecto en Apellidos y nombre del retenedor.", "APERET", -1));
		}
		// Validamos el NIF del perceptor
		String nifPer = (String)perceptorBean.getValor("NIFPER");
		// resul is overwritten with the perceptor's code; it decides the persona física branch
		// below and is passed to validaNombrePerceptor before any cónyuge check can overwrite it
		// again.
		resul = vln.checkNif(nifPer);
		if (nifPer.trim().equals("")) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9005",
					"NIF del perceptor obligatorio de persona física.", "NIFPER", -1));
		} else
			if (vln.esPersonaFisica(resul, false)) {
				if (!validaNifMayus(nifPer)) {
					perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9006",
							"NIF del perceptor obligatorio de persona física.", "NIFPER", -1));
		} else
			if ((resul == -1) || (!vln.isOk())) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9007",
						"NIF del perceptor incorrecto.", "NIFPER", -1));
			}
		} else {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9005",
					"NIF del perceptor obligatorio de persona física.", "NIFPER", -1));
		}
		if (!validaNombrePerceptor((String)perceptorBean.getValor("APEPER"), resul)) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9009",
					"Contenido incorrecto en Apellidos y nombre del perceptor.", "APEPER", -1));
		}
		// Validar el año de nacimiento del perceptor
		boolean bValidarRangoAño = true;
		// A year of zero yields R9010 from the screen or R9011 from a file and clears
		// bValidarRangoAño, so a missing year is reported once and never also as out of the
		// hard-coded range.
		Integer anioPer = (Integer)perceptorBean.getValor("ANOPER");
		if (anioPer == 0) {
			if (!desdeFichero) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9010",
						"Año de nacimiento del perceptor obligatorio.", "ANOPER", -1));
			} else {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9011",
						"Año nacimiento perceptor incorrecto.", "ANOPER", -1));
			}
			bValidarRangoAño = false;
		}
		if (bValidarRangoAño && (anioPer < 1905 || anioPer > 2017)) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9012",
					"Año nacimiento perceptor incorrecto.", "ANOPER", -1));
		}

		// SITUFAM must be 1, 2 or 3; the value is kept because the cónyuge checks and
		// regularization cause 5 depend on it.
		int situFam = (int)perceptorBean.getValor("SITUFAM");
		if (situFam < 1 || situFam > 3) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9013",
					"La situación familiar del perceptor es obligatoria.", "SITUFAM", -1));
		}
		// Validar el indicador descendientes
		int numDes = (int)perceptorBean.getValor("NUMDES");
		// NUMDES here is the count set by calculoYComputoDeDescendientes, which adds one for every
		// descendant entry whatever its age or disability.
		if ((situFam == 1) && (numDes == 0)) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9014",
					"La situación familiar \"1\" exige que el contribuyente tenga al menos un descendiente que dé derecho a la reducción de la tributación conjunta para familias monoparentales.",
					"SITUFAM", -1));
		}
		// Validar el NIF del cónyuge
		if (situFam == 2) {
			// The cónyuge NIF is only checked for SITUFAM 2, through a chain of blank, character
			// set, checkNif, persona física and finally an exact string match against the
			// perceptor's NIF.
			String nifCon = (String)perceptorBean.getValor("NIFCON");
			resul = vln.checkNif(nifCon);
			if (nifCon.trim().equals("")) {

				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9015",
						"NIF del cónyuge obligatorio.", "NIFCON", -1));
			} else
				if (!validaNifMayus(nifCon)) {
					perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9016",
							"El NIF del cónyuge es incorrecto.", "NIFCON", -1));
				} else
					if ((resul == -1) || (!vln.isOk())) {
					perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9017",
							"El NIF del cónyuge es incorrecto.", "NIFCON", -1));
				} else {
					if (!vln.esPersonaFisica(resul, false)) {
						perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9018",
								"El NIF del cónyuge ha de ser de persona física.", "NIFCON", -1));
					} else if (nifCon.equals(nifPer)) {
						perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9019",
								"El NIF del cónyuge no puede ser el mismo que el del contribuyente.", "NIFCON", -1));
					}
				}
		}
		vln = null;
		
		// Validar la situación del perceptor
		int situPer = (int)perceptorBean.getValor("SITUPER");
		// SITUPER must be one of 1 to 4; later steps branch on 1 (contract minimums), 2 (PENSION)
		// and 3 (DESEM).
		if (!((1 == situPer) || (2 == situPer) || (3 == situPer) || (4 == situPer))) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9020",
					"El tipo de situación del perceptor es incorrecto.", "SITUPER", -1));
		}

		int contrato = (int)perceptorBean.getValor("CONTRATO");
		// A contract type from 1 to 4 is only required when SITUPER is 1, the only case in which
		// later steps look at CONTRATO.
		if (situPer == 1 && (contrato != 1 && contrato != 2 && contrato != 3 && contrato != 4)) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9021",
					"El tipo de contrato es obligatorio.", "CONTRATO", -1));
		}

		List<DescendienteBean> descendientes = (List<DescendienteBean>)perceptorBean.getValor("descendientes");
		int nD = descendientes.size();
		// This loop walks the unsorted descendientes list, so the index attached to R9022 and
		// R9024 is the entry's position as entered; age is the fixed reference year minus the
		// birth year.
		for (int i = 0; i < nD; i++) {
			DescendienteBean d = descendientes.get(i);
			int edad = 2017 - d.getAnioNacimiento();
			if (edad > 24) {
				if (d.getDiscapacidad() == 0) {
					perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9022",
							"Descendientes mayores de 25 años sin discapacidad no dan derecho a mínimo.", "descendientes", i));
				}
			}
			// An adoption year of zero means none was given and skips the check; otherwise
			// adoption before birth raises R9024.
			if (d.getAnioAdopcion() != 0) {
				// comparar el año de adopcion con el de nacimiento para que
				// sean congruentes
				int nacimiento = d.getAnioNacimiento();
				int adopcion = d.getAnioAdopcion();
				if (nacimiento > adopcion) {
					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9024",
									"El año de adopción debe ser igual o mayor al año de nacimiento.", "descendientes", i));
				}

			}
			d = null;
		}
		
		List<AscendienteBean> ascendientes = (List<AscendienteBean>)perceptorBean.getValor("ascendientes");
		int nA = ascendientes.size();
		// Age is computed as for descendants; an ascendant under 65 with discapacidad 0 raises
		// R9023 with its list position.
		for (int i = 0; i < nA; i++) {
			AscendienteBean a = ascendientes.get(i);
			int edad = 2017 - a.getAnioNacimiento();
			if (edad < 65) {
				if (a.getDiscapacidad() == 0) {
					perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9023",
							"Ascendientes menores de 65 años sin discapacidad no dan derecho a mínimo.", "ascendientes", i));
				}
			}
			a = null;
		}

		// Validar retribuciones totales anuales
		BigDecimal retrib = (BigDecimal)perceptorBean.getValor("RETRIB");
		// BigDecimal.equals compares value and scale, so this matches only a RETRIB with the same
		// scale as PerceptorBean.CERO; the same holds for every equals test against CERO below.
		if (retrib.equals(PerceptorBean.CERO)) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9025",
					"Las retribuciones totales son obligatorias.", "RETRIB", -1));
		}
		// Validar ingresos irregulares
		if (((BigDecimal)perceptorBean.getValor("IRREGULAR1")).compareTo(BD90000) > 0) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9026",
					"La cuantía máxima de la reducción (art.º 18.2 LIRPF) no puede superar el importe de 90.000 euros.", "IRREGULAR1", -1));
		}
		if (((BigDecimal)perceptorBean.getValor("IRREGULAR1")).compareTo((retrib.multiply(BD030))) > 0) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R90281",
					"La cuantía máxima de la reducción (art.18.2 LIRPF) no puede superar, con carácter general, el 30% de las retribuciones totales.",
					"IRREGULAR1", -1));
		}

		Boolean presviv = (Boolean)perceptorBean.getValor("PRESVIV");
		// The comparison is inclusive: a RETRIB of exactly 33007.20 with PRESVIV set already
		// raises R9028.
		if ((presviv) && (retrib.compareTo(LIMITE_33007_CON_20) >= 0)) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9028",
					"Las retribuciones totales anuales consignadas no son inferiores a 33.007,20 euros, por lo que en la pantalla de datos económicos deberá desactivarse la casilla relativa a los pagos por préstamos destinados a la adquisición o rehabilitación de la vivienda habitual del perceptor.",
					"PRESVIV", -1));
		}

		// These values are read once for the whole regularization block; the casts unbox, so the
		// bean must hold non-null values under each of these keys.
		boolean regularizacion = (Boolean)perceptorBean.getValor("REGULARIZACION");
		BigDecimal tipoa = (BigDecimal)perceptorBean.getValor("TIPOA");
		BigDecimal minperfaa = (BigDecimal)perceptorBean.getValor("MINPERFAA");
		Object basea = perceptorBean.getValor("BASEA");
		boolean[] causa = (boolean[])perceptorBean.getValor("CAUSA");
		boolean minorado = (boolean)perceptorBean.getValor("MINORADO");
		BigDecimal minopagoa = (BigDecimal)perceptorBean.getValor("MINOPAGOA");
		BigDecimal percibido = (BigDecimal)perceptorBean.getValor("PERCIBIDO");

		// REGULARIZACION is true only when setRegularizacion found some CAUSA index from 1 upwards
		// set; the loops below use indices 1 to 11 and never look at index 0.
		if (regularizacion) {
			// Cause 9 must stand alone: the loop stops at the first other cause set, so R9032 is
			// added once however many others are set, and the earlier-stage BASEA, MINPERFAA and
			// TIPOA must all be zero.
			if (causa[9]) { // 9
				int i = 0;
				for (i = 1; i <= 11; i++) {
					if (causa[i] && (i != 9)) {
						perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9032",
								"Ha seleccionado causas de regularización incompatibles entre sí.", "CAUSA", 9));
						break;
					}

				}
				if (!presviv) {
					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9033",
									"Si el perceptor no comunica que efectúa pagos por préstamos, la causa de regularización no puede ser la realización de pagos por préstamos destinados para la adquisición de la vivienda habitual.", "PRESVIV", -1));
				}

				// basea stays an Object, so this test is equals against CERO with the scale rule
				// noted for RETRIB.
				if (!basea.equals(PerceptorBean.CERO)) {

					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9034",
									"Base para calcular el tipo de retención determinada antes de la regularización incompatible con la causa de regularización consignada.", "BASEA", -1));
				}

				if (!minperfaa.equals(PerceptorBean.CERO)) {

					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9035",
									"Mínimo personal y familiar determinado antes de la regularización incompatible con la causa de regularización consignada.", "MINPERFAA", -1));
				}

				if (!tipoa.equals(PerceptorBean.CERO)) {

					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9036",
									"Tipo de retención aplicado con anterioridad a la regularización incompatible con la causa de regularización consignada.", "TIPOA", -1));
				}
			}

			// Cause 10 follows the same pattern as cause 9 with codes R9037 to R9040, and
			// additionally rejects PRESVIV when RETRIB is below 33007.20.
			if (causa[10]) { // 10.
				int i = 0;
				for (i = 1; i <= 11; i++) {
					if (causa[i] && (i != 10)) {
						perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9037",
								"Ha seleccionado causas de regularización incompatibles entre sí.", "CAUSA", 10));
						break;
					}

				}
				if (!basea.equals(PerceptorBean.CERO)) {

					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9038",
									"Base para calcular el tipo de retención determinada antes de la regularización incompatible con la causa de regularización consignada.", "BASEA", -1));
				}

				if (!minperfaa.equals(PerceptorBean.CERO)) {

					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9039",
									"Mínimo personal y familiar determinado antes de la regularización incompatible con la causa de regularización consignada.", "MINPERFAA", -1));
				}

				if (!tipoa.equals(PerceptorBean.CERO)) {

					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9040",
									"Tipo de retención aplicado con anterioridad a la regularización incompatible con la causa de regularización consignada.", "TIPOA", -1));
				}
				if ((presviv) && (retrib.compareTo(LIMITE_33007_CON_20) < 0.00)) {

					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9041",
									"Si el perceptor ha comunicado que efectúa pagos para el préstamo de su vivienda la causa de regularización no puede ser la improcedencia de reducción del tipo de retención por pagos de préstamos destinados a la adquisición o rehabilitación de su vivienda habitual.", "PRESVIV", -1));
				}
			}
			// Declaring MINORADO requires a MINOPAGOA amount; compareTo is used here, so any zero
			// value matches regardless of scale.
			if ((minorado) && (minopagoa.compareTo(PerceptorBean.CERO) == 0)) {

				perceptorBean
						.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9042",
								"Debe consignar el importe de la minoración por pagos de préstamos para vivienda antes de la regularización.", "MINOPAGOA", -1));
			}

			// aux1 is the fixed cap 660.14 and aux2 is 2 per cent of RETRIBA truncated to cents;
			// with RETRIBA 30000.55, aux2 is 600.011 cut to 600.01, and a MINOPAGOA above either
			// value raises R9044.
			BigDecimal aux1 = LIMITE_33007_CON_20.multiply(CERODOS).setScale(2, BigDecimal.ROUND_HALF_UP);
			BigDecimal retriba = (BigDecimal)perceptorBean.getValor("RETRIBA");
			BigDecimal aux2 = retriba.multiply(CERODOS).setScale(2, BigDecimal.ROUND_DOWN); 

			if ((minorado) && ((minopagoa.compareTo(aux1) > 0) || (minopagoa.compareTo(aux2) > 0))) {
				perceptorBean
						.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9044",
								"El importe de la minoración por pagos de préstamos para vivienda determinado antes de la regularización no puede superar el 2 por 100 de las retribuciones totales anuales determinadas antes de la regularización ni tampoco ser mayor de 660,14 euros.",
								"MINORADO", -1));
			}
			aux1 = null;
			aux2 = null;
			// PRESVIV without MINORADO is only accepted when cause 9 or cause 11 is selected;
			// otherwise R9045 is raised.
			if ((!causa[9]) && (presviv) && (!minorado) && (!causa[11])) {

				perceptorBean
						.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9045",
								"Si el perceptor ha comunicado que realiza pagos para el préstamo de su vivienda y antes de la regularización no se aplicó minoración por dicho concepto por pagos, la causa de regularización debe ser \"El perceptor ha comunicado que realiza pagos por préstamos destinados a la adquisición o rehabilitación de su vivienda habitual\".",
								"MINORADO", -1));

			}

			// Cause 11 must stand alone, and every earlier-stage field must be empty: MINOPAGOA,
			// RETRIBA, RENCEMEA, MINORADO, IMPORTEA, BASEA, MINPERFAA and TIPOA each raise their
			// own error when filled.
			if (causa[11]) { // todos los demás 11.
				int i = 0;
				for (i = 1; i <= 11; i++) {
					if (causa[i] && (i != 11)) {
						perceptorBean
								.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9046",
										"Ha seleccionado causas de regularización incompatibles entre sí.", "CAUSA", 11));
						break;
					}

				}

				if (minopagoa.compareTo(PerceptorBean.CERO) > 0.00) {

					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9047",
									"Importe de la minoración por pagos de préstamos para la vivienda determinado antes de la regularización es incompatible con Otras causas de regularización.", "MINOPAGOA", -1));
				}
				if (retriba.compareTo(PerceptorBean.CERO) > 0.00) {
					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9050",
									"Retribuciones anuales consideradas con anterioridad a la regularización incompatible con Otras causas de regularización.", "RETRIBA", -1));
				}

				boolean rencemea = (Boolean)perceptorBean.getValor("RENCEMEA");
				if (rencemea) {

					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9052",
									"Los rendimientos anteriores a la regularización fueron obtenidos en Ceuta o Melilla incompatible con Otras causas de regularización.", "RENCEMEA", -1));
				}
				if (minorado) {
					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9048",
									"En algún momento antes de la regularización se aplicó minoración por  pagos de préstamos para vivienda es incompatible con Otras causas de regularización.", "MINORADO", -1));
				}

				BigDecimal importea = (BigDecimal)perceptorBean.getValor("IMPORTEA");

				if (!importea.equals(PerceptorBean.CERO)) {

					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9051",
									"Retenciones totales anuales determinadas antes de la regularización incompatible  con Otras causas de regularización.", "CAUSA", 11));
				}

				if (!basea.equals(PerceptorBean.CERO)) {

					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9053",
									"Base para calcular el tipo de retención determinada antes de la regularización incompatible con Otras causas de regularización.", "CAUSA", 11));
				}

				if (!minperfaa.equals(PerceptorBean.CERO)) {

					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9054",
									"Mínimo personal y familiar determinado antes de la regularización incompatible con Otras causas de regularización.", "CAUSA", 11));
				}

				if (!tipoa.equals(PerceptorBean.CERO)) {

					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9055",
									"Tipo de retención aplicado con anterioridad a la regularización incompatible con Otras causas de regularización", "CAUSA", 11));
				}

			} else {
				// Without cause 11, RETRIBA is required and may not be below PERCIBIDO, and
				// MINPERFAA is required only when neither cause 9 nor cause 10 is set.
				if (!causa[11]) {

					if (retriba.compareTo(percibido) < 0) {

						perceptorBean
								.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9056",
										"Las Retribuciones ya satisfechas con anterioridad a la regularización no pueden ser superiores a las Retribuciones anuales consideradas con anterioridad.", "RETRIBA", -1));
					}

					if (retriba.equals(PerceptorBean.CERO)) {

						perceptorBean
								.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9057",
										"Las retribuciones anuales consideradas con anterioridad a la regularización son obligatorias.", "RETRIBA", -1));
					}

					if ((!causa[9]) && (!causa[10]) && (!causa[11])) {

						if (minperfaa.equals(PerceptorBean.CERO)) {

							perceptorBean
									.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9058",
											"Mínimo personal y familiar determinado antes de la regularización es obligatorio.", "MINPERFAA", -1));
						}

					}
				}
			}

			// PERCIBIDO is required in every regularization; the code differs only by whether the
			// data came from a file.
			if (percibido.equals(PerceptorBean.CERO)) {

				if (!desdeFichero) {

					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9059",
									"Las retribuciones ya satisfechas con anterioridad a la regularización son obligatorias.", "PERCIBIDO", -1));
				} else {

					perceptorBean
							.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9060",
									"Falta contenido en Retribuciones ya satisfechas.", "PERCIBIDO", -1));
				}

			}

			// RETRIB must be strictly above PERCIBIDO; this also keeps the divisor RETRIB minus
			// PERCIBIDO used by regularizacion above zero for data that passed validation.
			if (retrib.compareTo(percibido) <= 0) {
				perceptorBean
						.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9061",
								"Las Retribuciones totales consignadas en Datos económicos (importes anuales) no pueden ser inferiores o iguales a las Retribuciones ya satisfechas con anterioridad a la regularización.", "RETRIB", -1));
			}

			int i;
			for (i = 1; i < causa.length && !causa[i]; i++)
				;
			if (i == causa.length) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9062",
						"No ha seleccionado ninguna causa de regularización.", "CAUSA", -1));
			}

			// Causes 3 and 4 each need their amount, CONYUGE or ANUALIDADES; equals against CERO
			// follows the scale rule noted for RETRIB.
			if (causa[3] && (perceptorBean.getValor("CONYUGE").equals(PerceptorBean.CERO))) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9063",
						"No ha consignado el importe de la Pensión compensatoria a favor del cónyuge.", "CONYUGE", -1));
			}

			if (causa[4] && (perceptorBean.getValor("ANUALIDADES").equals(PerceptorBean.CERO))) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9064",
						"No ha consignado el importe de las Anualidades por alimentos a favor de hijos.", "ANUALIDADES", -1));
			}

			// Cause 5 is only accepted with SITUFAM 3.
			if (causa[5] && (situFam != 3)) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9065",
						"Si selecciona como causa de regularización el cambio de la situación familiar '2' a la situación familiar '3', sólo puede seleccionar situación familiar '3'.", "SITUFAM", -1));
			}

			// Causes 6, 7 and 8 are mutually exclusive; any pair of them raises a single R9066.
			if ((causa[6] && causa[7]) || (causa[6] && causa[8]) || (causa[7] && causa[8])) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9066",
						"Ha seleccionado dos causas de regularización incompatibles entre sí.", "CAUSA", -1));
			}

			boolean resiceme = (Boolean)perceptorBean.getValor("RESICEME");
			// The RESICEME, RENCEME and RENCEMEA flags restrict causes 6, 7 and 8 as the messages
			// state; each rule is independent, so one cause can raise several of them.
			if (resiceme && causa[6]) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9068",
						"Si el contribuyente es residente en Ceuta o Melilla, la causa de regularización no puede ser la pérdida de la condición de residente en Ceuta o Melilla.",
						"CAUSA", 6));
			}
			if (!resiceme && causa[7]) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9069",
						"Si el contribuyente no es residente en Ceuta o Melilla, la causa de regularización no puede ser la adquisición de la condición de residente en Ceuta o Melilla.",
						"CAUSA", 7));
			}
			if (!resiceme && causa[8]) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9070",
						"Si el contribuyente no es residente en Ceuta o Melilla, la causa de regularización no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla por residentes en Ceuta o Melilla.",
						"RESICEME", -1));
			}
			if ((Boolean)perceptorBean.getValor("RENCEME") && causa[8]) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9071",
						"Si el contribuyente obtiene rendimientos en Ceuta o Melilla, la causa de Regularización no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla.",
						"CAUSA", 8));
			}

			boolean rencemea = (Boolean)perceptorBean.getValor("RENCEMEA");
			if (!rencemea && causa[6]) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9072",
						"Si el contribuyente no obtenía rendimientos en Ceuta o Melilla con anterioridad a la regularización, no podrá seleccionar como causa de regularización la pérdida de la condición de residente en Ceuta o Melilla.",
						"CAUSA", 6));
			}
			if (!rencemea && causa[8]) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9073",
						"Si el contribuyente no obtenía rendimientos en Ceuta o Melilla con anterioridad a la regularización, la causa de ésta no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla.",
						"CAUSA", 8));
			}

			// TIPOA must lie in the closed range from zero to PerceptorBean.TIPO_MAXIMO_N2017; the
			// message shows the maximum as an int.
			if ((tipoa.compareTo(PerceptorBean.CERO) < 0) || (tipoa.compareTo(PerceptorBean.TIPO_MAXIMO_N2017) > 0)) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9074",
						"Tipo de retención anterior debe estar comprendido entre 0 y " + PerceptorBean.TIPO_MAXIMO_N2017.intValue()
								+ ".", "TIPOA", -1));
			}
		} else if (!regularizacion) { // si no hay regularizacion

			if ((Boolean)perceptorBean.getValor("MINORADO")) {
				perceptorBean
						.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9075",
								"Minoración por pagos de préstamos para vivienda antes de la regularización incompatible con Regularización no cumplimentada.", "MINORADO", -1));
			}
			if (!(perceptorBean.getValor("MINOPAGOA").equals(PerceptorBean.CERO))) {

				perceptorBean
						.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9076",
								"Importe de la minoración por pagos de préstamos para vivienda antes de la regularización incompatible con Regularización no cumplimentada.", "MINOPAGO", -1));
			}

			if ((Boolean)perceptorBean.getValor("RENCEMEA")) {

				perceptorBean
						.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9077",
								"Los rendimientos anteriores a la regularización fueron obtenidos en Ceuta o Melilla incompatible con Regularización no cumplimentada.", "CAUSA", -1));
			}
			int i;
			for (i = 1; i <= causa.length && causa[i]; i++)
				;
			if (i == causa.length) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9078",
						"Si no hay Regularización no puede seleccionar ninguna causa de Regularización.", "CAUSA", -1));
			}
		}
		// Causes 9 and 10 require RETRIB to equal RETRIBA: with RETRIBA 30000, a RETRIB of 31000
		// raises R9079 and one of 29000 raises R9080.
		BigDecimal retriba = (BigDecimal)perceptorBean.getValor("RETRIBA");
		if ((regularizacion) && (retrib.compareTo(retriba) > 0) && ((causa[9]) || (causa[10]))) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9079",
					"La causa de regularización consignada es incompatible con el aumento del importe de las retribuciones totales anuales. En consecuencia, deberán efectuarse dos regularizaciones sucesivas: la primera, por la causa consignada, sin considerar el aumento de retribuciones, y la segunda, por la causa de regularización correspondiente a dicho aumento.",
					"CAUSA", 9));
		}

		if ((regularizacion) && (retrib.compareTo(retriba) < 0) && ((causa[9]) || (causa[10]))) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9080",
					"La causa de regularización consignada es incompatible con la disminución del importe de las retribuciones totales anuales. En consecuencia, deberán efectuarse dos regularizaciones sucesivas: la primera, por la causa de regularización correspondiente a la disminución de retribuciones, y la segunda, por la causa de regularización consignada.",
					"CAUSA", 9));
		}

		// Cause 10 rejects PRESVIV, and the next rule requires both MINORADO and a nonzero
		// MINOPAGOA for it.
		if ((regularizacion) && (causa[10])) {
			if (presviv)

				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9081",
						"La causa de regularización consignada es incompatible con la activación de la casilla de la pantalla de Datos Económicos relativa a los pagos por préstamos destinados a la vivienda habitual del perceptor. En consecuencia, deberá desactivarse dicha casilla.",
						"PRESVIV", -1));

		}

		if ((regularizacion) && (causa[10]) && ((minopagoa.equals(PerceptorBean.CERO)) || !minorado)) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9082",
					"Si la causa de regularización es la 10 debe indicar, que en algún momento se aplicó la minoración por pagos y consignar el importe de la misma anteriormente determinado.", "MINOPAGOA", -1));
		}

		// Outside cause 10 and without PRESVIV, MINOPAGOA is capped at 2 per cent of PERCIBIDO;
		// with PERCIBIDO 10000 any MINOPAGOA above 200 raises R9086.
		BigDecimal percibido02 = CERODOS.multiply(percibido);
		if ((regularizacion) && (!causa[10]) && (!presviv) && (minopagoa.compareTo(percibido02) > 0)) {

			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9086",
					"El importe de la minoración por pagos de préstamos para vivienda determinado antes de la regularización no puede superar el 2 por 100 de las retribuciones ya satisfechas con anterioridad a la regularización.",
					"MINOPAGOA", -1));
		}
		percibido02 = null;

		return perceptorBean.isCorrecto();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv#calcular(es.selbezo.pret
	 * .c170.api.bean.PerceptorBean)
	 */
	public void calcular(PerceptorBean perceptorBean) {

		// Each step reads keys written by earlier ones: OTROSGASTOS and RNT feed RNTREDU, PENSION,
		// HIJOS and DESEM feed BASE and the exemption test, MINPERFA and BASE feed CUOTA, CUOTA
		// and CEUMELI feed DIFERENCIAPOSITIVA, which gives TIPO and then IMPORTE, so reordering
		// these calls changes results.
		calculosGastosDeducibles(perceptorBean);
		rendimientoNetoTrabajo(perceptorBean);
		reduccionPorObtencionDeRendimientosDelTrabajo(perceptorBean);
		rendimientoNetoReducido(perceptorBean);
		reduccionPensionistaDeLaSSOClasesPasivas(perceptorBean);
		reduccionMasDe2Descendientes(perceptorBean);
		reduccionPorSerDesempleado(perceptorBean);
		minimoPersonalYFamiliar(perceptorBean);
		baseParaCalcularElTipoDeretencion(perceptorBean);
		cuotaDeRetencion(perceptorBean);
		tipoPrevioRetencion(perceptorBean);
		aplicacionReduccionPagoPrestamos(perceptorBean);
		tipoDeRetencionAplicable(perceptorBean);
		importeAnualRetencionesIngresosACuenta(perceptorBean);

		// When a regularization applies, regularizacion overwrites the IMPORTE just computed and
		// adds IMPORTEREG, MINOPAGO and TIPOREG.
		if ((Boolean)perceptorBean.getValor("REGULARIZACION")) {
			regularizacion(perceptorBean);
		}
	}

	/**
	 * Derives IMPORTEREG from CUOTA, adjusts MINOPAGO by cause, turns both into TIPOREG applied to
	 * the pay still to be paid, RETRIB minus PERCIBIDO, clamps it to the rate bounds and then, for
	 * some causes, limits the increase against the earlier stage.
	 */
	private void regularizacion(PerceptorBean perceptorBean) {

		BigDecimal AUX = null;
		BigDecimal aux1 = null;
		BigDecimal aux2 = null;

		boolean[] causa = (boolean[])perceptorBean.getValor("CAUSA");
		Boolean rencemea = (Boolean)perceptorBean.getValor("RENCEMEA");
		Boolean ceumeli = (Boolean)perceptorBean.getValor("CEUMELI");
		BigDecimal retrib = perceptorBean.getValorAsBigDecimal("RETRIB");

		// CEUMELI is the flag set earlier by tipoPrevioRetencion; the PERCIBIDO part keeps the
		// full CUOTA rate and the rest uses half of CUOTA; with RETRIB 30000, PERCIBIDO 10000 and
		// CUOTA 3000 this gives 10000 × 0.1 plus 20000 × 0.05, so IMPORTEREG is 2000.
		if (((Boolean)perceptorBean.getValor("CEUMELI")) && (!rencemea) && (causa[7])) {
			aux1 = perceptorBean.getValorAsBigDecimal("PERCIBIDO").multiply(perceptorBean.getValorAsBigDecimal("CUOTA").divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
			aux2 = retrib.subtract(perceptorBean.getValorAsBigDecimal("PERCIBIDO"))
					.multiply((perceptorBean.getValorAsBigDecimal("CUOTA").divide(BD2)).divide(retrib, 10, BigDecimal.ROUND_HALF_UP));			
			perceptorBean.setValor("IMPORTEREG", aux1.add(aux2));

		} else {
			// The mirror case: the PERCIBIDO part uses half of CUOTA and the rest the full rate;
			// the same figures give 500 plus 2000, an IMPORTEREG of 2500.
			if (rencemea && (causa[8])) {
				aux1 = perceptorBean.getValorAsBigDecimal("PERCIBIDO").multiply((perceptorBean.getValorAsBigDecimal("CUOTA").divide(BD2)).divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
				aux2 = retrib.subtract(perceptorBean.getValorAsBigDecimal("PERCIBIDO"))
						.multiply(perceptorBean.getValorAsBigDecimal("CUOTA").divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
				perceptorBean.setValor("IMPORTEREG", aux1.add(aux2));
			} else {
				// Dividing by 2.00 always gives a terminating decimal, so these unscaled divide
				// calls cannot throw for lack of a rounding mode.
				if (ceumeli && rencemea) {
					perceptorBean.setValor("IMPORTEREG", perceptorBean.getValorAsBigDecimal("CUOTA").divide(BD2));
				} else {
					perceptorBean.setValor("IMPORTEREG", perceptorBean.getValorAsBigDecimal("CUOTA"));
				}
			}
		}
		aux1 = null;
		aux2 = null;
		Boolean presviv = (Boolean)perceptorBean.getValor("PRESVIV");
		Boolean minorado = (Boolean)perceptorBean.getValor("MINORADO");
		BigDecimal percibido = perceptorBean.getValorAsBigDecimal("PERCIBIDO");

		// With causes 1 to 8 all unset, MINOPAGO is worked out on the pay still to be paid; under
		// cause 9 with PRESVIV, RETRIB 30000 and PERCIBIDO 10000 it is 20000 × 0.02 = 400, plus
		// MINOPAGOA when MINORADO.
		if ((!causa[1]) && (!causa[2]) && (!causa[3]) && (!causa[4]) && (!causa[5]) && (!causa[6]) && (!causa[7]) && (!causa[8])) {
			if (causa[9] && (presviv) && (retrib.compareTo(LIMITE_33007_CON_20) < 0)) {
				AUX = retrib.subtract(percibido);

				if (minorado) {
					perceptorBean.setValor("MINOPAGO",
							perceptorBean.getValorAsBigDecimal("MINOPAGOA").add(AUX.multiply(CERODOS)));
				} else {
					perceptorBean.setValor("MINOPAGO", AUX.multiply(CERODOS));
				}
			} else {
				// This subtraction can make MINOPAGO negative, the case validarPostCalculos
				// reports as R9085.
				if ((minorado) && (!presviv) && (causa[10])) {
					AUX = retrib.subtract(percibido).multiply(CERODOS);
					perceptorBean.setValor("MINOPAGO",
							perceptorBean.getValorAsBigDecimal("MINOPAGOA").subtract(AUX));
				} else {
					if (causa[11] && (presviv) && (retrib.compareTo(LIMITE_33007_CON_20) < 0)) {
						aux1 = retrib.subtract(percibido);

						perceptorBean.setValor("MINOPAGO", aux1.multiply(CERODOS));
					} else {
						perceptorBean.setValor("MINOPAGO", PerceptorBean.CERO);
					}
				}
			}
		} else {
			// With any of causes 1 to 8, MINOPAGOA moves by 2 per cent of the change in pay; with
			// RETRIBA 28000, RETRIB 30000 and MINOPAGOA 560 the result is 560 + 40 = 600, and a
			// drop subtracts in the same way.
			if ((Boolean)perceptorBean.getValor("MINORADO") && (presviv)
					&& (retrib.compareTo(LIMITE_33007_CON_20) < 0.00)) {

				BigDecimal retriba = perceptorBean.getValorAsBigDecimal("RETRIBA");
				AUX = retrib.subtract(retriba).abs();
				if (retrib.compareTo(retriba) > 0.00) {
					perceptorBean.setValor("MINOPAGO",
							perceptorBean.getValorAsBigDecimal("MINOPAGOA").add(AUX.multiply(CERODOS)));

				} else if (retrib.compareTo(retriba) < 0.00) {
					perceptorBean.setValor("MINOPAGO",
							perceptorBean.getValorAsBigDecimal("MINOPAGOA").subtract(AUX.multiply(CERODOS)));

				} else {
					perceptorBean.setValor("MINOPAGO", perceptorBean.getValorAsBigDecimal("MINOPAGOA"));
				}
			} else {
				if ((Boolean)perceptorBean.getValor("MINORADO") && (!presviv)) {
					perceptorBean.setValor("MINOPAGO", perceptorBean.getValorAsBigDecimal("MINOPAGOA"));
				} else {
					perceptorBean.setValor("MINOPAGO", PerceptorBean.CERO);
				}
			}
		}

		// The PRESVIV ceiling PerceptorBean.PORCENTAJE2 is applied first, then truncation to
		// cents, then the fixed 660.14 ceiling.
		if ((presviv) && (perceptorBean.getValorAsBigDecimal("MINOPAGO").compareTo(PerceptorBean.PORCENTAJE2)) > 0) {
			perceptorBean.setValor("MINOPAGO", PerceptorBean.PORCENTAJE2);
		}

		perceptorBean.setValor("MINOPAGO",
				perceptorBean.getValorAsBigDecimal("MINOPAGO").setScale(2, BigDecimal.ROUND_DOWN));
		AUX = CERODOS.multiply(LIMITE_33007_CON_20).setScale(2, BigDecimal.ROUND_HALF_UP);
		if (perceptorBean.getValorAsBigDecimal("MINOPAGO").compareTo(AUX) > 0) {
			perceptorBean.setValor("MINOPAGO", AUX);
		}
		AUX = null;

		// TIPOREG is the share of still-due withholding over still-due pay as a percentage;
		// IMPORTEREG 3000, RETENIDO 1000, MINOPAGO 0, RETRIB 30000 and PERCIBIDO 10000 give 2000 /
		// 20000 = 0.1, moved to 10.
		BigDecimal dividendo = perceptorBean.getValorAsBigDecimal("IMPORTEREG")
				.subtract(perceptorBean.getValorAsBigDecimal("RETENIDO"))
				.subtract(perceptorBean.getValorAsBigDecimal("MINOPAGO"));
		BigDecimal divisor = retrib.subtract(percibido);
		BigDecimal resul = dividendo.divide(divisor, 10, BigDecimal.ROUND_HALF_UP);
		perceptorBean.setValor("TIPOREG", resul.movePointRight(2));
		dividendo = null;
		divisor = null;
		resul = null;

		// A negative rate becomes zero and the result is then truncated to two decimals, so 10.456
		// becomes 10.45.
		if (perceptorBean.getValorAsBigDecimal("TIPOREG").compareTo(PerceptorBean.CERO) < 0) {
			perceptorBean.setValor("TIPOREG", PerceptorBean.CERO);
		}
		perceptorBean.setValor("TIPOREG",
				perceptorBean.getValorAsBigDecimal("TIPOREG").setScale(2, BigDecimal.ROUND_DOWN));

		int situper = (Integer)perceptorBean.getValor("SITUPER");
		int contrato = (Integer)perceptorBean.getValor("CONTRATO");

		// Under CEUMELI with RENCEMEA only the Ceuta maximum is applied; otherwise the general
		// maximum is tried first, and the contract minimums for SITUPER 1 apply only when the rate
		// did not exceed that maximum.
		if (ceumeli) {
			if (rencemea
					&& (perceptorBean.getValorAsBigDecimal("TIPOREG").compareTo(PerceptorBean.TIPO_MAXIMO_CEUTA_N2017) > 0)) {
				perceptorBean.setValor("TIPOREG", PerceptorBean.TIPO_MAXIMO_CEUTA_N2017);
			} else {
				if ((perceptorBean.getValorAsBigDecimal("TIPOREG").compareTo(PerceptorBean.TIPO_MAXIMO_N2017) > 0)) {
					perceptorBean.setValor("TIPOREG", PerceptorBean.TIPO_MAXIMO_N2017);
				} else if ((situper == 1) && (contrato == 3)) {
					perceptorBean.setValor("TIPOREG",
							perceptorBean.getValorAsBigDecimal("TIPOREG").max(PerceptorBean.TIPO_MINIMO_RELACIONESPECIAL_CEUTA));
				} else if ((situper == 1) && (contrato == 2)) {
					perceptorBean.setValor("TIPOREG",
							perceptorBean.getValorAsBigDecimal("TIPOREG").max(PerceptorBean.TIPO_MINIMO_PEONADAS_CEUTA));
				}
			}
		} else {
			if ((perceptorBean.getValorAsBigDecimal("TIPOREG").compareTo(PerceptorBean.TIPO_MAXIMO_N2017) > 0)) {
				perceptorBean.setValor("TIPOREG", PerceptorBean.TIPO_MAXIMO_N2017);
			} else if ((situper == 1) && (contrato == 3)) {
				perceptorBean.setValor("TIPOREG",
						perceptorBean.getValorAsBigDecimal("TIPOREG").max(PerceptorBean.TIPO_MINIMO_REL_ESPECIALES));
			} else if ((situper == 1) && (contrato == 2)) {
				perceptorBean.setValor("TIPOREG",
						perceptorBean.getValorAsBigDecimal("TIPOREG").max(PerceptorBean.TIPO_MINIMO_PEONADAS));
			}
		}

		// IMPORTE is the still-due pay at TIPOREG plus what was already RETENIDO; with the figures
		// above, 20000 × 10 / 100 + 1000 = 3000.00.
		perceptorBean.setValor("IMPORTE",
				retrib.subtract(percibido).multiply(perceptorBean.getValorAsBigDecimal("TIPOREG")).movePointLeft(2)
						.add(perceptorBean.getValorAsBigDecimal("RETENIDO")).setScale(2, BigDecimal.ROUND_HALF_UP));

		// This limit only runs when none of causes 5, 6, 8, 9, 10 and 11 is set.
		if ((!causa[5]) && (!causa[6]) && (!causa[8]) && (!causa[9]) && (!causa[10]) && (!causa[11])) {

			boolean revisar = false;
			BigDecimal increimporte;
			BigDecimal increbasemin;
			// diferencia is BASEA minus MINPERFAA floored at zero, the earlier-stage counterpart
			// of BASE minus MINPERFA.
			BigDecimal diferencia = perceptorBean.getValorAsBigDecimal("BASEA")
					.subtract((perceptorBean.getValorAsBigDecimal("MINPERFAA")))
					.compareTo(PerceptorBean.CERO) > 0
							? perceptorBean.getValorAsBigDecimal("BASEA")
									.subtract(perceptorBean.getValorAsBigDecimal("MINPERFAA"))
							: PerceptorBean.CERO;

			increimporte = PerceptorBean.CERO;
			increbasemin = PerceptorBean.CERO;

			// If the current base net of the minimum did not grow and TIPOREG exceeds TIPOA,
			// TIPOREG falls back to TIPOA; IMPORTE for that case is recomputed in the revisar
			// block.
			if ((diferencia.compareTo((perceptorBean.getValorAsBigDecimal("BASE")
					.subtract(perceptorBean.getValorAsBigDecimal("MINPERFA")))) >= 0)
					&& (perceptorBean.getValorAsBigDecimal("TIPOREG")
							.compareTo(perceptorBean.getValorAsBigDecimal("TIPOA")) > 0)) {
				perceptorBean.setValor("TIPOREG", perceptorBean.getValorAsBigDecimal("TIPOA"));
				revisar = true;
			} else if ((diferencia.compareTo((perceptorBean.getValorAsBigDecimal("BASE")
					.subtract((perceptorBean.getValorAsBigDecimal("MINPERFA")))))) < 0) {
				if (perceptorBean.getValorAsBigDecimal("IMPORTEA")
						.compareTo(perceptorBean.getValorAsBigDecimal("IMPORTE")) < 0) {
					increimporte = perceptorBean.getValorAsBigDecimal("IMPORTE")
							.subtract(perceptorBean.getValorAsBigDecimal("IMPORTEA"));
					increbasemin = (perceptorBean.getValorAsBigDecimal("BASE")
							.subtract((perceptorBean.getValorAsBigDecimal("MINPERFA"))))
							.subtract(diferencia);
					if (increimporte.compareTo(increbasemin) > 0) {
						revisar = true;
						perceptorBean.setValor("IMPORTE",
								perceptorBean.getValorAsBigDecimal("IMPORTEA").add(increbasemin));
						perceptorBean.setValor("TIPOREG",
								perceptorBean
										.getValorAsBigDecimal("IMPORTE").subtract(perceptorBean.getValorAsBigDecimal("RETENIDO"))
										.divide((retrib.subtract(percibido)), 10, BigDecimal.ROUND_HALF_UP).movePointRight(2));
						// After truncation the rate is reapplied and the increase measured again;
						// if it still exceeds the growth, the rate is derived once more from
						// IMPORTEA plus the growth.
						if (perceptorBean.getValorAsBigDecimal("TIPOREG").compareTo(PerceptorBean.CERO) < 0) {
							perceptorBean.setValor("TIPOREG", PerceptorBean.CERO);
						} else {
							perceptorBean.setValor("TIPOREG",
									perceptorBean.getValorAsBigDecimal("TIPOREG").setScale(2, BigDecimal.ROUND_DOWN));
							perceptorBean.setValor("IMPORTE",
									retrib.subtract(percibido).multiply(perceptorBean.getValorAsBigDecimal("TIPOREG"))
											.movePointLeft(2).add(perceptorBean.getValorAsBigDecimal("RETENIDO")));
							increimporte = perceptorBean.getValorAsBigDecimal("IMPORTE")
									.subtract(perceptorBean.getValorAsBigDecimal("IMPORTEA"));
						}
						if ((increimporte.compareTo(increbasemin) > 0)
								&& (perceptorBean.getValorAsBigDecimal("TIPOREG").compareTo(PerceptorBean.CERO) > 0)) {

							perceptorBean.setValor("TIPOREG",
									perceptorBean.getValorAsBigDecimal("IMPORTEA").add(increbasemin)
											.subtract(perceptorBean.getValorAsBigDecimal("RETENIDO"))
											.divide((retrib.subtract(percibido)), 10, BigDecimal.ROUND_HALF_UP).movePointRight(2));
							perceptorBean.setValor("TIPOREG",
									perceptorBean.getValorAsBigDecimal("TIPOREG").setScale(2, BigDecimal.ROUND_DOWN));
						}
					}
				}
			}
			increimporte = null;
			increbasemin = null;
			diferencia = null;

			// Only the contract minimums are reapplied here, not the maxima, before IMPORTE is
			// rebuilt from the adjusted TIPOREG; the final rounding to cents follows in every case
			// of this block.
			if (revisar) {
				if (ceumeli) {
					if ((situper == 1) && (contrato == 3) && (perceptorBean.getValorAsBigDecimal("TIPOREG")
							.compareTo(PerceptorBean.TIPO_MINIMO_RELACIONESPECIAL_CEUTA) < 0)) {
						perceptorBean.setValor("TIPOREG", PerceptorBean.TIPO_MINIMO_RELACIONESPECIAL_CEUTA);
					} else if ((situper == 1) && (contrato == 2)
							&& (perceptorBean.getValorAsBigDecimal("TIPOREG")
									.compareTo(PerceptorBean.TIPO_MINIMO_PEONADAS_CEUTA) < 0)) {
						perceptorBean.setValor("TIPOREG", PerceptorBean.TIPO_MINIMO_PEONADAS_CEUTA);
					}
				} else {
					if ((situper == 1) && (contrato == 3)
							&& (perceptorBean.getValorAsBigDecimal("TIPOREG")
									.compareTo(PerceptorBean.TIPO_MINIMO_REL_ESPECIALES) < 0)) {
						perceptorBean.setValor("TIPOREG", PerceptorBean.TIPO_MINIMO_REL_ESPECIALES);
					} else if ((situper == 1) && (contrato == 2) && (perceptorBean.getValorAsBigDecimal("TIPOREG")
							.compareTo(PerceptorBean.TIPO_MINIMO_PEONADAS) < 0)) {
						perceptorBean.setValor("TIPOREG", PerceptorBean.TIPO_MINIMO_PEONADAS);
					}
				}
				perceptorBean.setValor("IMPORTE",
						retrib.subtract(percibido).multiply(perceptorBean.getValorAsBigDecimal("TIPOREG"))
								.movePointLeft(2).add(perceptorBean.getValorAsBigDecimal("RETENIDO")));
			}
			perceptorBean.setValor("IMPORTE", perceptorBean.getValorAsBigDecimal("IMPORTE").setScale(2, BigDecimal.ROUND_HALF_UP));
		}
	}

	/**
	 * IMPORTE is RETRIB at TIPO per cent, rounded HALF_UP; RETRIB 30000 at 12.34 gives 3702.00.
	 */
	private void importeAnualRetencionesIngresosACuenta(PerceptorBean perceptorBean) {
		perceptorBean.setValor("IMPORTE",
				perceptorBean.getValorAsBigDecimal("RETRIB").multiply(perceptorBean.getValorAsBigDecimal("TIPO"))
						.movePointLeft(2).setScale(2, BigDecimal.ROUND_HALF_UP));
	}

	/**
	 * TIPO is DIFERENCIAPOSITIVA over RETRIB, truncated to two decimals; 3702 / 30000 = 0.1234
	 * gives 12.34. When cuotaDeRetencion marked the income EXENTOS, DIFERENCIAPOSITIVA is zero, so
	 * TIPO ends up zero unless a contract minimum below raises it.
	 */
	private void tipoDeRetencionAplicable(PerceptorBean perceptorBean) {
		perceptorBean.setValor("TIPO",
				perceptorBean.getValorAsBigDecimal("DIFERENCIAPOSITIVA").divide(perceptorBean.getValorAsBigDecimal("RETRIB"), 10, BigDecimal.ROUND_HALF_UP)
						.movePointRight(2).setScale(2, BigDecimal.ROUND_DOWN));

		int situper = (Integer)perceptorBean.getValor("SITUPER");
		int contrato = (Integer)perceptorBean.getValor("CONTRATO");

		if ((Boolean)perceptorBean.getValor("CEUMELI")) {
			if ((situper == 1) && (contrato == 3)) {

				perceptorBean.setValor("TIPO",
						perceptorBean.getValorAsBigDecimal("TIPO").max(PerceptorBean.TIPO_MINIMO_RELACIONESPECIAL_CEUTA));
			} else if ((situper == 1) && (contrato == 2)) {
				perceptorBean.setValor("TIPO",
						perceptorBean.getValorAsBigDecimal("TIPO").max(PerceptorBean.TIPO_MINIMO_PEONADAS_CEUTA));
			}
		} else {
			if ((situper == 1) && (contrato == 3)) {

				perceptorBean.setValor("TIPO",
						perceptorBean.getValorAsBigDecimal("TIPO").max(PerceptorBean.TIPO_MINIMO_REL_ESPECIALES));
			} else if ((situper == 1) && (contrato == 2)) {
				perceptorBean.setValor("TIPO",
						perceptorBean.getValorAsBigDecimal("TIPO").max(PerceptorBean.TIPO_MINIMO_PEONADAS));
			}
		}

	}

	/**
	 * MINOPAGO is 2 per cent of RETRIB only below 33007.20 with PRESVIV, truncated to cents;
	 * RETRIB 25000.55 gives 500.011 and so 500.01.
	 */
	private void aplicacionReduccionPagoPrestamos(PerceptorBean perceptorBean) {
		if ((perceptorBean.getValorAsBigDecimal("RETRIB").compareTo(LIMITE_33007_CON_20) < 0)
				&& (Boolean)perceptorBean.getValor("PRESVIV")) {
			perceptorBean.setValor("MINOPAGO", perceptorBean.getValorAsBigDecimal("RETRIB").multiply(CERODOS));
		} else {
			perceptorBean.setValor("MINOPAGO", PerceptorBean.CERO);
		}

		perceptorBean.setValor("MINOPAGO",
				perceptorBean.getValorAsBigDecimal("MINOPAGO").setScale(2, BigDecimal.ROUND_DOWN));

		// Under CEUMELI only half of CUOTA is reduced by MINOPAGO; a negative difference is
		// floored at zero just below.
		if ((Boolean)perceptorBean.getValor("CEUMELI")) {
			perceptorBean.setValor("DIFERENCIAPOSITIVA",
					(perceptorBean.getValorAsBigDecimal("CUOTA").divide(BD2))
							.subtract(perceptorBean.getValorAsBigDecimal("MINOPAGO")));
		} else {
			perceptorBean.setValor("DIFERENCIAPOSITIVA",
					(perceptorBean.getValorAsBigDecimal("CUOTA")).subtract(perceptorBean.getValorAsBigDecimal("MINOPAGO")));

		}

		if (perceptorBean.getValorAsBigDecimal("DIFERENCIAPOSITIVA").compareTo(PerceptorBean.CERO) < 0) {
			perceptorBean.setValor("DIFERENCIAPOSITIVA", PerceptorBean.CERO);
		}

	}

	/**
	 * CEUMELI is set here from RESICEME and RENCEME and is read afterwards by
	 * aplicacionReduccionPagoPrestamos, tipoDeRetencionAplicable and regularizacion.
	 */
	private void tipoPrevioRetencion(PerceptorBean perceptorBean) {
		perceptorBean.setValor("CEUMELI",
				(((Boolean)perceptorBean.getValor("RESICEME")).booleanValue())
						&& (((Boolean)perceptorBean.getValor("RENCEME")).booleanValue()));

		if (((Boolean)perceptorBean.getValor("CEUMELI"))) {
			perceptorBean.setValor("CUOTACM", (perceptorBean.getValorAsBigDecimal("CUOTA").divide(BD2)));
		} else {
			perceptorBean.setValor("CUOTACM", PerceptorBean.CERO);
		}

	}

	/**
	 * When the exemption test passes, CUOTA and TIPO are set to zero and the scale is not applied
	 * at all.
	 */
	private void cuotaDeRetencion(PerceptorBean perceptorBean) {
		rendimientosExentosDeRetencion(perceptorBean);

		if ((Boolean)perceptorBean.getValor("EXENTOS")) {
			perceptorBean.setValor("CUOTA", PerceptorBean.CERO);
			perceptorBean.setValor("TIPO", PerceptorBean.CERO);
		} else {
			rendimientosSujetosARetencion(perceptorBean);

		}

	}

	/**
	 * Computes CUOTA1 from BASE and CUOTA2 from MINPERFA through escala, takes their positive
	 * difference as CUOTA, and for RETRIB up to 22000 caps CUOTA by a per-situation ceiling.
	 */
	private void rendimientosSujetosARetencion(PerceptorBean perceptorBean) {

		BigDecimal base1 = PerceptorBean.CERO;
		BigDecimal base2 = PerceptorBean.CERO;
		BigDecimal cuota1_1 = PerceptorBean.CERO;
		BigDecimal cuota1_2 = PerceptorBean.CERO;
		BigDecimal limite = PerceptorBean.CERO;

		// With ANUALIDADES below BASE, the scale is applied to the two parts separately; BASE
		// 20000 and ANUALIDADES 2000 give escala(18000) = 3697.50 plus escala(2000) = 380, so
		// CUOTA1 is 4077.50, and CUOTA2 then uses MINPERFA plus 1980.00.
		if (perceptorBean.getValorAsBigDecimal("ANUALIDADES").compareTo(PerceptorBean.CERO) > 0 && 
				perceptorBean.getValorAsBigDecimal("BASE").subtract(perceptorBean.getValorAsBigDecimal("ANUALIDADES")).compareTo(PerceptorBean.CERO) > 0) {
			
			base1 = perceptorBean.getValorAsBigDecimal("BASE").subtract(perceptorBean.getValorAsBigDecimal("ANUALIDADES"));
			base2 = perceptorBean.getValorAsBigDecimal("ANUALIDADES");

			cuota1_1 = escala(base1);
			cuota1_2 = escala(base2);
			
			perceptorBean.setValor("CUOTA1", cuota1_1.add(cuota1_2));
		} else {
			perceptorBean.setValor("CUOTA1", escala(perceptorBean.getValorAsBigDecimal("BASE")));
		}

		if (perceptorBean.getValorAsBigDecimal("ANUALIDADES").compareTo(PerceptorBean.CERO) > 0 
				&& perceptorBean.getValorAsBigDecimal("BASE").subtract(perceptorBean.getValorAsBigDecimal("ANUALIDADES")).compareTo(PerceptorBean.CERO) > 0) {
			perceptorBean.setValor("CUOTA2", escala(perceptorBean.getValorAsBigDecimal("MINPERFA").add(BD1980)));
		} else {
			perceptorBean.setValor("CUOTA2", escala(perceptorBean.getValorAsBigDecimal("MINPERFA")));
		}

		if (perceptorBean.getValorAsBigDecimal("CUOTA1").compareTo(perceptorBean.getValorAsBigDecimal("CUOTA2")) > 0) {
			perceptorBean.setValor("CUOTA", perceptorBean.getValorAsBigDecimal("CUOTA1").subtract(perceptorBean.getValorAsBigDecimal("CUOTA2")));
		} else {
			perceptorBean.setValor("CUOTA", PerceptorBean.CERO);
		}

		// The ceiling is 0.43 times the excess of RETRIB over the amount for SITUFAM and NUMDES
		// plus PENSION and DESEM; SITUFAM 3 with no descendants and RETRIB 15000 gives (15000 −
		// 12000) × 0.43 = 1290. SITUFAM 1 with NUMDES 0 leaves limite at zero.
		if (perceptorBean.getValorAsBigDecimal("RETRIB").compareTo(LIMITE_22000) <= 0) {

			Integer numdes =  (Integer)perceptorBean.getValor("NUMDES");
			switch ((Integer)perceptorBean.getValor("SITUFAM")) {
				case 1:
					if (numdes == 1) {
							limite = (perceptorBean.getValorAsBigDecimal("RETRIB")).subtract(BD14266.add(perceptorBean.getValorAsBigDecimal("PENSION")).add(perceptorBean.getValorAsBigDecimal("DESEM")))
									.multiply(LIMITE);
					} else if (numdes > 1) {
							limite = (perceptorBean.getValorAsBigDecimal("RETRIB")).subtract(BD15803.add(perceptorBean.getValorAsBigDecimal("PENSION")).add(perceptorBean.getValorAsBigDecimal("DESEM")))
									.multiply(LIMITE);
					} 
					break;
				case 2:
					if (numdes == 0) {
							limite = (perceptorBean.getValorAsBigDecimal("RETRIB")).subtract(BD13696.add(perceptorBean.getValorAsBigDecimal("PENSION")).add(perceptorBean.getValorAsBigDecimal("DESEM")))
									.multiply(LIMITE);
					} else if (numdes == 1) {
							limite = (perceptorBean.getValorAsBigDecimal("RETRIB")).subtract(BD14985.add(perceptorBean.getValorAsBigDecimal("PENSION")).add(perceptorBean.getValorAsBigDecimal("DESEM")))
									.multiply(LIMITE);
					} else if (numdes > 1) {
							limite = (perceptorBean.getValorAsBigDecimal("RETRIB")).subtract(BD17138.add(perceptorBean.getValorAsBigDecimal("PENSION")).add(perceptorBean.getValorAsBigDecimal("DESEM")))
									.multiply(LIMITE);
					}
					break;
				case 3:
					if (numdes == 0) {
							limite = (perceptorBean.getValorAsBigDecimal("RETRIB")).subtract(BD12000.add(perceptorBean.getValorAsBigDecimal("PENSION")).add(perceptorBean.getValorAsBigDecimal("DESEM")))
									.multiply(LIMITE);
					} else if (numdes == 1) {
							limite = (perceptorBean.getValorAsBigDecimal("RETRIB")).subtract(BD12607.add(perceptorBean.getValorAsBigDecimal("PENSION")).add(perceptorBean.getValorAsBigDecimal("DESEM")))
									.multiply(LIMITE);
					} else if (numdes > 1) {
							limite = (perceptorBean.getValorAsBigDecimal("RETRIB")).subtract(BD13275.add(perceptorBean.getValorAsBigDecimal("PENSION")).add(perceptorBean.getValorAsBigDecimal("DESEM")))
									.multiply(LIMITE);
					}
					break;
				default:
					limite = PerceptorBean.CERO;
			}
			// The ceiling is only used when positive, so a RETRIB below the situation amount
			// leaves CUOTA unchanged.
			if (perceptorBean.getValorAsBigDecimal("CUOTA").compareTo(limite) > 0 && (limite.compareTo(PerceptorBean.CERO) > 0)) {
				perceptorBean.setValor("CUOTA", limite);
			}

		}
		base1 = null;
		base2 = null;
		cuota1_1 = null;
		cuota1_2 = null;
		limite = null;
	}

	/**
	 * Progressive scale: the lower bracket total plus the rate on the excess; 25000 gives 4225.50
	 * + 4800 × 0.30 = 5665.50, and a value exactly on a limit such as 12450 goes to the upper
	 * bracket with the same result, 2365.50.
	 */
	private BigDecimal escala(BigDecimal blt) {
		BigDecimal cuota = PerceptorBean.CERO;

		if (blt.compareTo(BD12450) < 0)
			cuota = blt.multiply(BD019);
		else if (blt.compareTo(BD20200) < 0) {
			cuota = (BD236550).add(blt.subtract(BD12450).multiply(BD024));
		} else if (blt.compareTo(BD35200) < 0) {
			cuota = (BD42255)
					.add(blt.subtract(BD20200).multiply(BD030));
		} else if (blt.compareTo(BD60000) < 0) {
			cuota = (BD872550)
					.add(blt.subtract(BD35200).multiply(BD037));
		} else {
			cuota = (BD1790150)
					.add(blt.subtract(BD60000).multiply(BD045));
		}
		return cuota;
	}

	/**
	 * EXENTOS starts false and only becomes true when RETRIB, compared inclusively, is within the
	 * amount for the SITUFAM and NUMDES pair; SITUFAM 2, NUMDES 1 and RETRIB 14000 fail the first
	 * amount on NUMDES and pass the second. SITUFAM 1 with NUMDES 0 never matches.
	 */
	private void rendimientosExentosDeRetencion(PerceptorBean perceptorBean) {

		BigDecimal aux = PerceptorBean.CERO;

		perceptorBean.setValor("EXENTOS", false);
		if (perceptorBean.getValorAsBigDecimal("RETRIB").compareTo(BD17138
				.add(perceptorBean.getValorAsBigDecimal("PENSION"))
				.add(perceptorBean.getValorAsBigDecimal("DESEM"))) <= 0) {

			Integer situfam =  (Integer)perceptorBean.getValor("SITUFAM");
			Integer numdes =  (Integer)perceptorBean.getValor("NUMDES");

			if (situfam == 1) {

					aux = BD14266.add(perceptorBean.getValorAsBigDecimal("PENSION")).add(perceptorBean.getValorAsBigDecimal("DESEM"));
					boolean retribmenoroigualaux = (perceptorBean.getValorAsBigDecimal("RETRIB").compareTo(aux) <= 0);
					if (numdes == 1 && retribmenoroigualaux) {
							perceptorBean.setValor("EXENTOS", true);
					} else {
							aux = BD15803.add(perceptorBean.getValorAsBigDecimal("PENSION")).add(perceptorBean.getValorAsBigDecimal("DESEM"));
							retribmenoroigualaux = (perceptorBean.getValorAsBigDecimal("RETRIB").compareTo(aux) <= 0);
							if (numdes > 1 && retribmenoroigualaux) {
									perceptorBean.setValor("EXENTOS", true);

							}
					}
			} else if (situfam == 2) {
					aux = BD13696.add(perceptorBean.getValorAsBigDecimal("PENSION")).add(perceptorBean.getValorAsBigDecimal("DESEM"));
					boolean retribmenoroigualaux = (perceptorBean.getValorAsBigDecimal("RETRIB").compareTo(aux) <= 0);
					if (numdes == 0 && retribmenoroigualaux) {
							perceptorBean.setValor("EXENTOS", true);
					} else {
							aux = BD14985.add(perceptorBean.getValorAsBigDecimal("PENSION")).add(perceptorBean.getValorAsBigDecimal("DESEM"));

							retribmenoroigualaux = (perceptorBean.getValorAsBigDecimal("RETRIB").compareTo(aux) <= 0);
							if (numdes == 1 && retribmenoroigualaux) {
									perceptorBean.setValor("EXENTOS", true);
							} else {
									aux = BD17138.add(perceptorBean.getValorAsBigDecimal("PENSION")).add(perceptorBean.getValorAsBigDecimal("DESEM"));
									retribmenoroigualaux = (perceptorBean.getValorAsBigDecimal("RETRIB").compareTo(aux) <= 0);
									if (numdes > 1 && retribmenoroigualaux) {
											perceptorBean.setValor("EXENTOS", true);
									}
							}
					}
			} else if (situfam == 3) {
					aux = BD12000.add(perceptorBean.getValorAsBigDecimal("PENSION")).add(perceptorBean.getValorAsBigDecimal("DESEM"));
					boolean retribmenoroigualaux = (perceptorBean.getValorAsBigDecimal("RETRIB").compareTo(aux) <= 0);
					if (numdes == 0 && retribmenoroigualaux) {
							perceptorBean.setValor("EXENTOS", true);
					} else {
							aux = BD12607.add(perceptorBean.getValorAsBigDecimal("PENSION")).add(perceptorBean.getValorAsBigDecimal("DESEM"));
							retribmenoroigualaux = (perceptorBean.getValorAsBigDecimal("RETRIB").compareTo(aux) <= 0);
							if (numdes == 1 && retribmenoroigualaux) {
									perceptorBean.setValor("EXENTOS", true);
							} else {
									aux = BD13275.add(perceptorBean.getValorAsBigDecimal("PENSION")).add(perceptorBean.getValorAsBigDecimal("DESEM"));
									retribmenoroigualaux = (perceptorBean.getValorAsBigDecimal("RETRIB").compareTo(aux) <= 0);
									if (numdes > 1 && retribmenoroigualaux) {
											perceptorBean.setValor("EXENTOS", true);
									}
							}
					}
			}
		}
		aux = null;
	}

	/**
	 * REDU sums PENSION, HIJOS, DESEM and CONYUGE; BASE is RNTREDU minus REDU, floored at zero.
	 */
	private void baseParaCalcularElTipoDeretencion(PerceptorBean perceptorBean) {
		perceptorBean.setValor("REDU",
				perceptorBean.getValorAsBigDecimal("PENSION").add(perceptorBean.getValorAsBigDecimal("HIJOS"))
						.add(perceptorBean.getValorAsBigDecimal("DESEM")).add(perceptorBean.getValorAsBigDecimal("CONYUGE")));

		if ((perceptorBean.getValorAsBigDecimal("RNTREDU")).compareTo(perceptorBean.getValorAsBigDecimal("REDU")) > 0)
			perceptorBean.setValor("BASE",
					(perceptorBean.getValorAsBigDecimal("RNTREDU")).subtract(perceptorBean.getValorAsBigDecimal("REDU")));
		else {
			perceptorBean.setValor("BASE", PerceptorBean.CERO);
		}

	}

	/**
	 * MINPERFA is the sum of the four partial minimums, each written to the bean by its own step
	 * before this addition.
	 */
	private void minimoPersonalYFamiliar(PerceptorBean perceptorBean) {
		minimoDelContribuyente(perceptorBean);
		minimoPorDescendientesMenor25AñosODiscapacitados(perceptorBean);
		minimoPorAscendientesMayor65AñosODiscapacitados(perceptorBean);
		minimoPorDiscapacidad(perceptorBean);

		perceptorBean.setValor("MINPERFA",
				perceptorBean
						.getValorAsBigDecimal("MINCON").add(perceptorBean.getValorAsBigDecimal("MINDES"))
						.add(perceptorBean.getValorAsBigDecimal("MINAS")).add(perceptorBean.getValorAsBigDecimal("MINDIS")));
	}

	private void minimoPorDiscapacidad(PerceptorBean perceptorBean) {
		minimoPorDiscapacidadDelContribuyente(perceptorBean);
		minimoPordiscapacidadDeDescendientesYAscendientes(perceptorBean);

		perceptorBean
				.setValor("MINDIS",
						perceptorBean.getValorAsBigDecimal("MINDISC").add(perceptorBean.getValorAsBigDecimal("MDISDEAS")));
	}

	/**
	 * Reads descendientesOrdenados by index with the size of descendientes, which
	 * ordenarDescendientes makes equal; each amount is multiplied by UNO or UNMEDIO according to
	 * isPorEntero.
	 */
	private void minimoPordiscapacidadDeDescendientesYAscendientes(PerceptorBean perceptorBean) {
		List<DescendienteBean> descendientes = (List<DescendienteBean>)perceptorBean.getValor("descendientes");
		int tamDesc = descendientes.size();
		BigDecimal disDes = PerceptorBean.CERO;
		BigDecimal asisDesc = PerceptorBean.CERO;
		for (int i = 0; i < tamDesc; i++) {
			DescendienteBean d = (DescendienteBean)perceptorBean.getValor("descendientesOrdenados", i);

			BigDecimal porEntero = ((d.isPorEntero()) ? (PerceptorBean.UNO) : (PerceptorBean.UNMEDIO));
			int disca = d.getDiscapacidad();
			// Discapacidad 1 adds 3000 and 2 adds 9000; the extra 3000 is added for discapacidad
			// 2, or for discapacidad 1 only with reduced mobility.
			if (disca == 1) {
				disDes = disDes.add(BD3000.multiply(porEntero));
			} else if (disca == 2) {
				disDes = disDes.add(BD9000.multiply(porEntero));
			}
			if (disca == 2) {
				asisDesc = asisDesc.add(BD3000.multiply(porEntero));
			} else if (disca == 1) {
				if (d.isMovilidadReducida()) {
					asisDesc = asisDesc.add(BD3000
							.multiply(porEntero));
				}
			}
			d = null;
			porEntero = null;
		}
		perceptorBean.setValor("DISDES", disDes.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("ASISDES", asisDesc.setScale(2, BigDecimal.ROUND_HALF_UP));
		disDes = null;
		asisDesc = null;

		List<AscendienteBean> ascendientes = (List<AscendienteBean>)perceptorBean.getValor("ascendientes");
		int tamAsc = ascendientes.size();
		BigDecimal disAsc = PerceptorBean.CERO;
		BigDecimal asisAsc = PerceptorBean.CERO;
		for (int i = 0; i < tamAsc; i++) {
			AscendienteBean a = ascendientes.get(i);
			// Ascendant amounts are divided by convivencia, which must be nonzero since
			// BigDecimal.divide throws ArithmeticException on a zero divisor; with convivencia 2
			// and discapacidad 2 the entry adds 4500 and 1500.
			BigDecimal convivencia = new BigDecimal(a.getConvivencia().intValue());
			int disca = a.getDiscapacidad();
			if (disca == 1) {
				disAsc = disAsc.add(BD3000.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			} else if (disca == 2) {
				disAsc = disAsc.add(BD9000.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			}

			if (disca == 2) {
				asisAsc = asisAsc.add(BD3000.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			} else if (disca == 1) {
				if (a.isMovilidadReducida()) {
					asisAsc = asisAsc.add(BD3000
							.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
				}

			}
			a = null;
			convivencia = null;
		}
		perceptorBean.setValor("DISAS", disAsc.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("ASISAS", asisAsc.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean
				.setValor("MDISDEAS",
						perceptorBean.getValorAsBigDecimal("DISDES").add(perceptorBean.getValorAsBigDecimal("DISAS"))
								.add(perceptorBean.getValorAsBigDecimal("ASISDES")).add(perceptorBean.getValorAsBigDecimal("ASISAS")));
		disAsc = null;
		asisAsc = null;

	}

	/**
	 * DISPER is 9000, 3000 or zero for DISCAPER 2, 1 or other; ASISPER adds 3000 for DISCAPER 2,
	 * or for 1 only when MOVILPER.
	 */
	private void minimoPorDiscapacidadDelContribuyente(PerceptorBean perceptorBean) {

		Integer discaper =  (Integer)perceptorBean.getValor("DISCAPER");

		if (discaper == 2) {
			perceptorBean.setValor("DISPER", BD9000);
		} else if (discaper == 1) {
			perceptorBean.setValor("DISPER", BD3000);
		} else
			perceptorBean.setValor("DISPER", PerceptorBean.CERO);

		if (discaper == 2) {
			perceptorBean.setValor("ASISPER", BD3000);
		} else if (discaper == 1) {
			if (((Boolean)perceptorBean.getValor("MOVILPER")))
				perceptorBean.setValor("ASISPER", BD3000);
			else
				perceptorBean.setValor("ASISPER", PerceptorBean.CERO);
		} else
			perceptorBean.setValor("ASISPER", PerceptorBean.CERO);

		perceptorBean
				.setValor("MINDISC",
						perceptorBean.getValorAsBigDecimal("DISPER").add(perceptorBean.getValorAsBigDecimal("ASISPER")));
	}

	/**
	 * Every ascendant adds 1150 divided by convivencia whatever its age, and those over 74 add
	 * 1400 divided by convivencia; convivencia 2 and age 80 give 575 plus 700.
	 */
	private void minimoPorAscendientesMayor65AñosODiscapacitados(PerceptorBean perceptorBean) {
		BigDecimal as65 = PerceptorBean.CERO;
		BigDecimal as75 = PerceptorBean.CERO;

		List<AscendienteBean> ascendientes = (List<AscendienteBean>)perceptorBean.getValor("ascendientes");

		if (ascendientes == null)
			ascendientes = new ArrayList<AscendienteBean>();

		int nD = ascendientes.size();

		for (int i = 0; i < nD; i++) {

			AscendienteBean a = ascendientes.get(i);
			BigDecimal convivencia = new BigDecimal(a.getConvivencia().intValue());
			as65 = as65.add(BD1150.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			int añoAsc = a.getAnioNacimiento();
			int edadAsc = 2017 - añoAsc;
			if (edadAsc > 74)
				as75 = as75.add(BD1400.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			a = null;
			convivencia = null;
		}
		perceptorBean.setValor("AS65", as65.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("AS75", as75.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("MINAS", perceptorBean.getValorAsBigDecimal("AS65").add(perceptorBean.getValorAsBigDecimal("AS75")));
		as65 = null;
		as75 = null;
	}

	//para descendientes
	private void minimoPorDescendientesMenor25AñosODiscapacitados(PerceptorBean perceptorBean) {
		List<DescendienteBean> descendientes = (List<DescendienteBean>)perceptorBean.getValor("descendientes");
		if (descendientes == null)
			descendientes = new ArrayList<DescendienteBean>();
		int tamDesc = descendientes.size();
		BigDecimal mindesg = PerceptorBean.CERO;
		BigDecimal mindes3 = PerceptorBean.CERO;
		for (int i = 0; i < tamDesc; i++) {

			DescendienteBean d = (DescendienteBean)perceptorBean.getValor("descendientesOrdenados", i);

			int añoDesc = d.getAnioNacimiento();
			BigDecimal porEntero = ((d.isPorEntero()) ? (PerceptorBean.UNO) : (PerceptorBean.UNMEDIO));
			switch (i) {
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
			int añoAdop = d.getAnioAdopcion();
			// The extra 2800 applies to those born after the hard-coded cut-off year, or adopted
			// after it within 19 years of birth; an adoption year below the birth year, including
			// zero, skips that check through continue.
			if (añoDesc > 2014) {
				mindes3 = mindes3.add(BD2800.multiply(porEntero));
			} else {
				if (añoAdop < añoDesc) {
					continue;
				} else if ((añoAdop - añoDesc) < 19 && añoAdop > 2014)
					mindes3 = mindes3.add(BD2800.multiply(porEntero));
			}
			d = null;
			porEntero = null;
		}
		perceptorBean.setValor("MINDESG", mindesg.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("MINDES3", mindes3.setScale(2, BigDecimal.ROUND_HALF_UP));
		mindesg = null;
		mindes3 = null;

		perceptorBean.setValor("MINDES",
				perceptorBean.getValorAsBigDecimal("MINDESG").add(perceptorBean.getValorAsBigDecimal("MINDES3")));
	}

	/**
	 * MINPER 5550 plus 1150 above 64 and 1400 above 74; age 80 gives 8100.
	 */
	private void minimoDelContribuyente(PerceptorBean perceptorBean) {
		perceptorBean.setValor("MINPER", BD5550);

		long edad = 2017 - ((Integer)perceptorBean.getValor("ANOPER")).intValue();
		if (edad > 64)
			perceptorBean.setValor("PER65", BD1150);
		else
			perceptorBean.setValor("PER65", PerceptorBean.CERO);

		if (edad > 74)
			perceptorBean.setValor("PER75", BD1400);
		else
			perceptorBean.setValor("PER75", PerceptorBean.CERO);

		perceptorBean
				.setValor("MINCON",
						perceptorBean.getValorAsBigDecimal("MINPER").add(perceptorBean.getValorAsBigDecimal("PER65"))
								.add(perceptorBean.getValorAsBigDecimal("PER75")));

		if (perceptorBean.getValorAsBigDecimal("MINCON").compareTo(BD8100) > 0) {
			perceptorBean.setValor("MINCON", BD8100);
		}
	}

	/**
	 * DESEM is 1200 only for SITUPER 3; like PENSION it is added to the exemption and ceiling
	 * amounts and to REDU.
	 */
	private void reduccionPorSerDesempleado(PerceptorBean perceptorBean) {

		if ((Integer)perceptorBean.getValor("SITUPER") == 3)
			perceptorBean.setValor("DESEM", BD1200);
		else
			perceptorBean.setValor("DESEM", PerceptorBean.CERO);
	}

	private void reduccionMasDe2Descendientes(PerceptorBean perceptorBean) {
		if ((Integer)perceptorBean.getValor("NUMDES") > 2)
			perceptorBean.setValor("HIJOS", BD600);
		else
			perceptorBean.setValor("HIJOS", PerceptorBean.CERO);
	}

	private void reduccionPensionistaDeLaSSOClasesPasivas(PerceptorBean perceptorBean) {
		if ((Integer)perceptorBean.getValor("SITUPER") == 2)
			perceptorBean.setValor("PENSION", BD600);
		else
			perceptorBean.setValor("PENSION", PerceptorBean.CERO);
	}

	/**
	 * OTROSGASTOS is 2000 plus 2000 for MOVIL plus the disability increment for SITUPER 1, capped
	 * at RETRIB minus COTIZACIONES and zero when that is negative; RETRIB 3000, COTIZACIONES 200
	 * and MOVIL give 4000 capped to 2800.
	 */
	private void calculosGastosDeducibles(PerceptorBean perceptorBean) {
		perceptorBean.setValor("GASTOSGEN", BD2000);

		if (((Boolean)perceptorBean.getValor("MOVIL")))
			perceptorBean.setValor("INCREGASMOVIL", BD2000);
		else
			perceptorBean.setValor("INCREGASMOVIL", PerceptorBean.CERO);

		if ((Integer)perceptorBean.getValor("SITUPER") == 1) {
			int discaper = (Integer)perceptorBean.getValor("DISCAPER");
			if (discaper == 2) {
				perceptorBean.setValor("INCREGASDISTRA", BD7750);
			} else if ((discaper == 1)) {
				if (((Boolean)perceptorBean.getValor("MOVILPER")))

					perceptorBean.setValor("INCREGASDISTRA", BD7750);
				else
					perceptorBean.setValor("INCREGASDISTRA", BD3500);
			} else {
				perceptorBean.setValor("INCREGASDISTRA", PerceptorBean.CERO);
			}
		} else
			perceptorBean.setValor("INCREGASDISTRA", PerceptorBean.CERO);

		perceptorBean
				.setValor("OTROSGASTOS",
						perceptorBean.getValorAsBigDecimal("GASTOSGEN").add(perceptorBean.getValorAsBigDecimal("INCREGASMOVIL"))
								.add(perceptorBean.getValorAsBigDecimal("INCREGASDISTRA")));

		BigDecimal valor = perceptorBean.getValorAsBigDecimal("RETRIB")
				.subtract(perceptorBean.getValorAsBigDecimal("COTIZACIONES"));
		if (valor.compareTo(PerceptorBean.CERO) < 0)
			perceptorBean.setValor("OTROSGASTOS", PerceptorBean.CERO);
		else if (perceptorBean.getValorAsBigDecimal("OTROSGASTOS").compareTo(valor) > 0)
			perceptorBean.setValor("OTROSGASTOS", valor);

		perceptorBean.setValor("GASTOS", perceptorBean.getValorAsBigDecimal("COTIZACIONES").add(perceptorBean.getValorAsBigDecimal("OTROSGASTOS")));
	}

	/**
	 * RNT is RETRIB minus both irregular amounts and COTIZACIONES, floored at zero.
	 */
	private void rendimientoNetoTrabajo(PerceptorBean perceptorBean) {
		perceptorBean.setValor("RNT",
				(PerceptorBean.CERO).max(perceptorBean.getValorAsBigDecimal("RETRIB").subtract(perceptorBean.getValorAsBigDecimal("IRREGULAR1"))
						.subtract(perceptorBean.getValorAsBigDecimal("IRREGULAR2")).subtract(perceptorBean.getValorAsBigDecimal("COTIZACIONES"))));
	}

	private void reduccionPorObtencionDeRendimientosDelTrabajo(PerceptorBean perceptorBean) {
		reduccionDeCaracterGeneral(perceptorBean);
	}

	/**
	 * RED20 is 3700 up to 11250, falls by 1.15625 per unit of RNT above it and is zero past 14450;
	 * RNT 12850 gives 3700 − 1600 × 1.15625 = 1850.00, and at 14450 it reaches exactly zero.
	 */
	private void reduccionDeCaracterGeneral(PerceptorBean perceptorBean) {
		if (perceptorBean.getValorAsBigDecimal("RNT").compareTo(BD11250) <= 0)
			perceptorBean.setValor("RED20", BD3700);
		else {
			if (perceptorBean.getValorAsBigDecimal("RNT").compareTo(BD14450) <= 0) {
				BigDecimal valor = perceptorBean.getValorAsBigDecimal("RNT").subtract(BD11250);
				BigDecimal valor2 = ((BD115625).multiply(valor));
				BigDecimal red20 = BD3700.subtract(valor2);
				perceptorBean.setValor("RED20", new BigDecimal(red20.setScale(2, BigDecimal.ROUND_HALF_UP).toString()));
				valor = null;
				valor2 = null;
				red20 = null;
			} else {
				perceptorBean.setValor("RED20", PerceptorBean.CERO);
			}
		}
	}

	/**
	 * RNTREDU subtracts OTROSGASTOS and RED20 from RNT and is floored at zero.
	 */
	private void rendimientoNetoReducido(PerceptorBean perceptorBean) {
		perceptorBean.setValor("RNTREDU",
				perceptorBean.getValorAsBigDecimal("RNT").subtract(perceptorBean.getValorAsBigDecimal("OTROSGASTOS"))
						.subtract(perceptorBean.getValorAsBigDecimal("RED20")));
		perceptorBean.setValor("RNTREDU", (perceptorBean.getValorAsBigDecimal("RNTREDU")).max(PerceptorBean.CERO));
	}

	/*
	 * (non-Javadoc)
	 * @see es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv#createPerceptorBean(
	 * )
	 */
	public PerceptorBean createPerceptorBean() {
		return new PerceptorBeanImpl();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv#getErrores(es.selbezo.pret.
	 * c170.api.bean.PerceptorBean)
	 */
	public List<ErrorValidacionBean> getErrores(PerceptorBean perceptorBean) {
		// The returned list is a read-only view, so callers cannot add or remove errors through it
		// but do see later changes to the bean's list.
		return Collections.unmodifiableList(perceptorBean.getErrores());
	}

	/**
	 * Counts descendants into NUMDES and per-category totals; an entry counts as under 3 when
	 * young enough or adopted after the cut-off year, otherwise in the 3 to 24 group, or the 25
	 * and over group if disabled, and each EN total counts only entries with isPorEntero.
	 */
	private void calculoYComputoDeDescendientes(PerceptorBean perceptorBean) {
		int numDesc = 0, numDes3 = 0, numDes325 = 0, numDes3En = 0, numDes325En = 0, numDesMas3 = 0, numDesMas3En = 0,
				numDes3365 = 0, numDes3365En = 0, numDescMov = 0, numDes65 = 0, numDes65En = 0, numDescMovEn = 0;

		// Must run first: it fills descendientesOrdenados, which this loop and the minimum steps
		// in calcular read by index.
		ordenarDescendientes(perceptorBean); // añado descendientes ordenados por año de nacimiento

		List<DescendienteBean> descendientesOrdenados = (List<DescendienteBean>)perceptorBean
				.getValor("descendientesOrdenados");

		String comhijo1 = "";
		String comhijo2 = "";
		String comhijo3 = "";

		int nD = descendientesOrdenados.size();
		for (int i = 0; i < nD; i++) {

			DescendienteBean descendiente = descendientesOrdenados.get(i);
			int edadDesc = 0, añoDesc = 0, añoAdop = 0;
			BigDecimal porEntero = null;
			int disca = 0;
			añoDesc = descendiente.getAnioNacimiento();
			edadDesc = 2017 - añoDesc;
			añoAdop = descendiente.getAnioAdopcion();
			porEntero = (descendiente.isPorEntero()) ? (PerceptorBean.UNO) : (PerceptorBean.UNMEDIO);
			disca = descendiente.getDiscapacidad();
			numDesc++;
			if ((edadDesc < 3) || (añoAdop > 2014)) {


				numDes3++;
				if (porEntero.equals(PerceptorBean.UNO))
					numDes3En++;
			} else if (((edadDesc >= 3) && (edadDesc < 25)) || ((edadDesc >= 25) && (disca != 0))) {
				numDes325++;
				if (porEntero.equals(PerceptorBean.UNO))
					numDes325En++;

			}

			// The first three sorted entries get a COMHIJO text; the fourth and later go into
			// NUMDESMAS3 instead.
			switch (numDesc) {
				case 1:
					comhijo1 = ((porEntero.equals(PerceptorBean.UNO)) ? "Por entero" : "Por mitad");
					break;
				case 2:
					comhijo2 = ((porEntero.equals(PerceptorBean.UNO)) ? "Por entero" : "Por mitad");
					break;
				case 3:
					comhijo3 = ((porEntero.equals(PerceptorBean.UNO)) ? "Por entero" : "Por mitad");
					break;
				default:
					numDesMas3++;
					if (porEntero.equals(PerceptorBean.UNO))
						numDesMas3En++;
					break;
			}

			if (disca == 1) {
				numDes3365++;
				if (descendiente.isMovilidadReducida())
					numDescMov++;
				if (porEntero.equals(PerceptorBean.UNO)) {
					numDes3365En++;
					if (descendiente.isMovilidadReducida())
						numDescMovEn++;
				}
			} else if (disca == 2) {
				numDes65++;
				if (porEntero.equals(PerceptorBean.UNO))
					numDes65En++;
			}
			descendiente = null;
			porEntero = null;

		}
		perceptorBean.setValor("NUMDES", numDesc);
		perceptorBean.setValor("NUMDES3", numDes3);
		perceptorBean.setValor("NUMDES325", numDes325);
		perceptorBean.setValor("NUMDESMAS3", numDesMas3);
		perceptorBean.setValor("NUMDESMAS3EN", numDesMas3En);
		perceptorBean.setValor("NUMDES325EN", numDes325En);
		perceptorBean.setValor("NUMDES3EN", numDes3En);
		perceptorBean.setValor("NUMDES3365", numDes3365);
		perceptorBean.setValor("NUMDES3365EN", numDes3365En);
		perceptorBean.setValor("NUMDESMOV", numDescMov);
		perceptorBean.setValor("NUMDESMOVEN", numDescMovEn);
		perceptorBean.setValor("NUMDES65", numDes65);
		perceptorBean.setValor("NUMDES65EN", numDes65En);
		perceptorBean.setValor("COMHIJO1", comhijo1);
		perceptorBean.setValor("COMHIJO2", comhijo2);
		perceptorBean.setValor("COMHIJO3", comhijo3);
	}

	/**
	 * Sorts each ascendant into the over-74 group, or the 65 to 74 group which also takes younger
	 * ones with a disability; EN totals count only entries with convivencia equal to 1.
	 */
	private void calculoYComputoDeAscendientes(PerceptorBean perceptorBean) {

		int numAsc = 0, numAs65A = 0, numAs65AEn = 0, numAs75A = 0, numAs75AEn = 0, numAs3365 = 0, numAs3365En = 0,
				numAs65 = 0, numAs65En = 0, numAsMov = 0, numAsMovEn = 0;

		List<AscendienteBean> ascendientes = (List<AscendienteBean>)perceptorBean.getValor("ascendientes");

		int nD = ascendientes.size();
		for (int i = 0; i < nD; i++) {

			AscendienteBean ascendiente = ascendientes.get(i);

			BigDecimal convivencia = new BigDecimal(ascendiente.getConvivencia().intValue());

			int edadAs = 2017 - ascendiente.getAnioNacimiento().intValue();
			int disca = ascendiente.getDiscapacidad();
			numAsc++;
			if (edadAs > 74) {
				numAs75A++;
				if (convivencia.intValue() == 1) {
					numAs75AEn++;
				}
			} else if ((edadAs <= 74 && edadAs > 64) || (edadAs <= 64 && disca != 0)) {
				numAs65A++;
				if (convivencia.intValue() == 1) {
					numAs65AEn++;
				}
			}

			if (disca == 1) {
				numAs3365++;
				if (convivencia.intValue() == 1) {
					numAs3365En++;
				}
				if (ascendiente.isMovilidadReducida()) {
					numAsMov++;
					if (convivencia.intValue() == 1) {
						numAsMovEn++;
					}

				}
			} else if (disca == 2) {
				numAs65++;
				if (convivencia.intValue() == 1)
					numAs65En++;
			}
			ascendiente = null;
			convivencia = null;
		}
		perceptorBean.setValor("NUMAS", numAsc);
		perceptorBean.setValor("NUMAS65A", numAs65A);
		perceptorBean.setValor("NUMAS65AEN", numAs65AEn);
		perceptorBean.setValor("NUMAS75A", numAs75A);
		perceptorBean.setValor("NUMAS75AEN", numAs75AEn);
		perceptorBean.setValor("NUMAS3365", numAs3365);
		perceptorBean.setValor("NUMAS3365EN", numAs3365En);
		perceptorBean.setValor("NUMAS65", numAs65);
		perceptorBean.setValor("NUMAS65EN", numAs65En);
		perceptorBean.setValor("NUMASMOV", numAsMov);
		perceptorBean.setValor("NUMASMOVEN", numAsMovEn);
	}

	/* Función auxiliar. */
	private void setRegularizacion(PerceptorBean perceptorBean) {

		// Scans from index 1 through getValor with an index, so a flag at index 0 never turns on
		// REGULARIZACION.
		boolean[] causa = (boolean[])perceptorBean.getValor("CAUSA");
		boolean regularizacion = false;
		for (int i = 1; i < causa.length; i++) {
			if (((Boolean)perceptorBean.getValor("CAUSA", i))) {
				regularizacion = true;
				break;
			}
		}
		perceptorBean.setValor("REGULARIZACION", regularizacion);
	}

	/**
	 * Valida que el NIF sólo contenga caracteres admitidos (en mayúsculas).
	 * 
	 * @param nif
	 *            contenido del NIF.
	 * @return resultado de la validación.
	 */
	private boolean validaNifMayus(String nif) {
		// An empty string passes because the loop never runs, which is why validar tests for a
		// blank NIF before calling this.
		int length = nif.length();

		// Nos recorremos el String letra a letra comprobando si el carácter se
		// encuentra en la tabla "VALIDOSNIF".
		for (int i = 0; i < length; i++) {
			if (VALIDOSNIF.indexOf(nif.charAt(i)) == -1) {
				return false;
			}
		}
		return true;
	}

	private static boolean validaNombrePerceptor(String nombre, int resul) {
		// Passes its arguments to ValidaNif.validaNombre in the opposite order to its own
		// parameters.
		return ValidaNif.validaNombre(resul, nombre);
	}

	protected void ordenarDescendientes(PerceptorBean perceptorBean) {

		List<DescendienteBean> descendientes = (List<DescendienteBean>)perceptorBean.getValor("descendientes");
		List<DescendienteBean> descendientesOrdenados = (List<DescendienteBean>)perceptorBean
				.getValor("descendientesOrdenados");
		// Collections.copy needs a destination at least as long as the source, hence the list is
		// first filled with copies of a single placeholder, every slot of which the copy then
		// overwrites.
		descendientesOrdenados.clear();
		descendientesOrdenados.addAll(Collections.nCopies(descendientes.size(), perceptorBean.createDescendienteBean()));
		Collections.copy(descendientesOrdenados, descendientes);

		// Sorts by ascending birth year; Collections.sort is stable, so descendants born in the
		// same year keep their input order, and the sorted list holds the same DescendienteBean
		// objects as descendientes.
		Collections.sort(descendientesOrdenados, new Comparator<DescendienteBean>() {
			public int compare(DescendienteBean o1, DescendienteBean o2) {
				return o1.getAnioNacimiento().intValue() - o2.getAnioNacimiento().intValue();
			}
		});
		perceptorBean.setValor("descendientesOrdenados", descendientesOrdenados);
	}

	/*
	 * (non-Javadoc)
	 * @see es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv#avisoMonoparental(es.
	 * aeat.pret.c170.api.bean.PerceptorBean)
	 */
	public boolean avisoMonoparental(PerceptorBean perceptorBean) {
		// Returns false at the first descendant born after the hard-coded year or with
		// discapacidad 2, and true otherwise, including for an empty list.
		List<DescendienteBean> descendientes = (List<DescendienteBean>)perceptorBean.getValor("descendientes");
		int nD = descendientes.size();
		for (int i = 0; i < nD; i++) {
			DescendienteBean d = descendientes.get(i);
			int añoDesc = 0;
			int disca = 0;
			añoDesc = d.getAnioNacimiento();
			disca = d.getDiscapacidad();
			if ((añoDesc > 1999) || ((añoDesc <= 1999) && (disca == 2)))
				return false;

			d = null;

		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv#avisoTipoA(es.selbezo.
	 * pret.c170.api.bean.PerceptorBean)
	 */
	public boolean avisoTipoA(PerceptorBean perceptorBean) {
		// Only checks regularizations without causes 9, 10 and 11; the rate derived from RETENIDO
		// over PERCIBIDO, truncated to four decimals, is compared with TIPOA divided by 100, and
		// true means the gap exceeds MARGEN_ERROR_TIPO strictly. RETENIDO 1500, PERCIBIDO 10000
		// and TIPOA 12 give 0.1500 against 0.12, a gap of 0.03.
		if (!((Boolean)perceptorBean.getValor("REGULARIZACION"))) {
			return false;
		}

		boolean[] causa = (boolean[])perceptorBean.getValor("CAUSA");
		if (!(causa[9]) && !(causa[11]) && !(causa[10])) {
			// Sólo debe aparecer si no se consigna
			// causa de regularización 9, 10 ni 11

			BigDecimal tipoACalculado = (perceptorBean.getValorAsBigDecimal("RETENIDO")).divide(
					perceptorBean.getValorAsBigDecimal("PERCIBIDO"), 10, BigDecimal.ROUND_HALF_UP)
					.setScale(4, BigDecimal.ROUND_DOWN);

			BigDecimal diferencia = ((perceptorBean.getValorAsBigDecimal("TIPOA")).divide(BigDecimal.valueOf(100)).subtract(tipoACalculado)).abs();

			int resultado = PerceptorBean.MARGEN_ERROR_TIPO.compareTo(diferencia);
			diferencia = null;
			tipoACalculado = null;

			if (resultado == 0)
				return false;
			else if (resultado > 0)
				return false;
			else
				return true;
		} else
			return false;
	}

	/*
	 * (non-Javadoc)
	 * @see es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv#avisosBaseA(es.selbezo.
	 * pret.c170.api.bean.PerceptorBean)
	 */
	public boolean avisosBaseA(PerceptorBean perceptorBean) {
		// True only for a regularization without causes 9, 10 and 11 whose BASEA equals CERO,
		// scale included.
		if (!((Boolean)perceptorBean.getValor("REGULARIZACION"))) {
			return false;
		}

		boolean[] causa = (boolean[])perceptorBean.getValor("CAUSA");
		if (!(causa[11]) && !(causa[10]) && !(causa[9])) {
			if ((perceptorBean.getValorAsBigDecimal("BASEA")).equals(PerceptorBean.CERO)) {
				// BASEA es cero.
				return true;
			} else
				// BASEA no es cero.
				return false;

		} else {
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv#avisosRetribA(es.selbezo.
	 * pret.c170.api.bean.PerceptorBean)
	 */
	public boolean avisosRetribA(PerceptorBean perceptorBean) {
		// True only when cause 11 is set and RETRIB is strictly below PERCIBIDO.
		if (((Boolean)perceptorBean.getValor("REGULARIZACION"))
				&& ((Boolean)perceptorBean.getValor("CAUSA", 11) && ((perceptorBean.getValorAsBigDecimal("RETRIB"))
						.compareTo((perceptorBean.getValorAsBigDecimal("PERCIBIDO")))) < 0)) {
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv#
	 * validarPostCalculos(es.selbezo.pret.c170.api.bean.PerceptorBean)
	 */
	public boolean validarPostCalculos(PerceptorBean perceptorBean) {
		// Adds to the errors already held, without resetting them; BASE and MINPERFA are compared
		// with compareTo, so equal values in different scales count as unchanged.
		boolean[] causa = (boolean[])perceptorBean.getValor("CAUSA");

		if ((causa[1]) && ((perceptorBean.getValorAsBigDecimal("BASE")).compareTo((perceptorBean.getValorAsBigDecimal("BASEA"))) == 0)) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9083",
					"De los datos introducidos no se desprende que se hayan producido variaciones en la base para determinar el tipo de retención, lo cual es incompatible con la causa de regularización consignada.",
					"BASEA", -1));
		}
		if ((causa[2]) && ((perceptorBean.getValorAsBigDecimal("MINPERFA")).compareTo(perceptorBean.getValorAsBigDecimal("MINPERFAA")) == 0)) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9084",
					"De los datos introducidos no se desprende que se hayan producido variaciones en el mínimo personal y familiar para determinar el tipo de retención, lo cual es incompatible con la causa de regularización consignada.",
					"MINPERFAA", -1));
		}
		// A negative MINOPAGO can only come from the subtracting branches of regularizacion;
		// combined with a nonzero MINOPAGOA it raises R9085.
		if ((Boolean)perceptorBean.getValor("REGULARIZACION")) {
			if (!((perceptorBean.getValorAsBigDecimal("MINOPAGOA")).equals(PerceptorBean.CERO)) && 
					(perceptorBean.getValorAsBigDecimal("MINOPAGO")).compareTo(PerceptorBean.CERO) < 0) {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9085",
						"La cantidad consignada en importe de la minoración por pagos de préstamos para la vivienda determinado antes de la regularización es incorrecta.",
						"MINOPAGOA", -1));

			}
		}

		return perceptorBean.isCorrecto();
	}

	/*
	 * (non-Javadoc)
	 * @see es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv#getVersion()
	 */
	public String getVersion() {
		
        // When loading fails with an IOException the warning is logged and the empty Properties
        // yields null for version.mc.
        Properties prop = new Properties();
        try {
            prop.load(getClass().getResourceAsStream("/WEB-INF/modelo.properties"));
        } catch (IOException e) {
        	ADHT_JDIT_Factory.getContextoSrv().getLog().warning( e.getMessage());
        }
        
		return prop.getProperty("version.mc");
	}
	
	/*
	 * (non-Javadoc)
	 * @see es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv#createPerceptorBeanFromJson(java.lang.String)
	 */
	public PerceptorBean createPerceptorBeanFromJson(String perceptorJson) {
		// Reads each descendant field by name in any order, skips unknown names, leaves missing
		// ones at zero or false, and returns null for a JSON null, so fields declared as
		// DescendienteBean are built as DescendienteBeanImpl.
		class DescendienteAdapter extends TypeAdapter<DescendienteBean> {
			@Override
			public DescendienteBean read(JsonReader reader) throws IOException {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					return null;
				}
				
				int anioNacimiento = 0;
				int anioAdopcion = 0;
				boolean porEntero = false;
				int discapacidad = 0;
				boolean movilidadReducida = false;
				
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("anioNacimiento")) {
						anioNacimiento = reader.nextInt();
					} else if (name.equals("anioAdopcion")) {
						anioAdopcion = reader.nextInt();
					} else if (name.equals("porEntero")) {
						porEntero = reader.nextBoolean();
					} else if (name.equals("discapacidad")) {
						discapacidad = reader.nextInt();
					} else if (name.equals("movilidadReducida")) {
						movilidadReducida = reader.nextBoolean();
					} else {
					  reader.skipValue();
					}
				}
				reader.endObject();
				
				return new DescendienteBeanImpl(anioNacimiento, anioAdopcion, porEntero, discapacidad, movilidadReducida);
			}
			@Override
			public void write(JsonWriter writer, DescendienteBean value) throws IOException {
			}
		}

		
		// Same scheme for ascendants; a missing convivencia stays zero, which the minimum steps
		// would then use as a divisor.
		class AscendienteAdapter extends TypeAdapter<AscendienteBean> {
			@Override
			public AscendienteBean read(JsonReader reader) throws IOException {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					return null;
				}
				
				int anioNacimiento = 0;
				int convivencia = 0;
				int discapacidad = 0;
				boolean movilidadReducida = false;
				
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("anioNacimiento")) {
						anioNacimiento = reader.nextInt();
					} else if (name.equals("convivencia")) {
						convivencia = reader.nextInt();
					} else if (name.equals("discapacidad")) {
						discapacidad = reader.nextInt();
					} else if (name.equals("movilidadReducida")) {
						movilidadReducida = reader.nextBoolean();
					} else {
					  reader.skipValue();
					}
				}
				reader.endObject();
				
				return new AscendienteBeanImpl(anioNacimiento, convivencia, discapacidad, movilidadReducida);
			}
			
			@Override
			public void write(JsonWriter writer, AscendienteBean value) throws IOException {
			}
		}
		
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(DescendienteBean.class, new DescendienteAdapter());
		gsonBuilder.registerTypeAdapter(AscendienteBean.class, new AscendienteAdapter());
		
		Gson gson = gsonBuilder.create();
		// Gson returns null for a null or empty input string and throws JsonSyntaxException for
		// malformed JSON.
		PerceptorBean bean = gson.fromJson(perceptorJson, PerceptorBeanImpl.class);
		
		
		return bean;	
	}

}
