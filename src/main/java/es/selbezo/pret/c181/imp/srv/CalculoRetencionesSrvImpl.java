/*
 * Checks and computes one earner's yearly withholding rate and amount, keeping every input,
 * intermediate and result in a PerceptorBean under string keys. validar derives descendant and
 * ascendant counts, a birth-year ordered descendant list and the regularization flag, then adds
 * coded ErrorValidacionBean entries for failed checks. calcular chains expenses, net and reduced
 * income, reductions, the personal and family minimum, the progressive scale and the housing-loan
 * reduction into a rate and amount, and recomputes both for regularizations. In this class only
 * validar writes the ordered list, numdes and the flag that calcular reads, so validar runs first;
 * validarPostCalculos then needs calcular's results.
 */
package es.selbezo.pret.c181.imp.srv;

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
import es.selbezo.pret.c181.api.srv.CalculoRetencionesSrv;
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

/**
 * Keeps no per-call state of its own. Every method reads and writes the PerceptorBean it is given,
 * so each result depends only on the keys already stored in that bean.
 */
public class CalculoRetencionesSrvImpl implements CalculoRetencionesSrv {

	private static final long serialVersionUID = 1L;
	private static final String REGULARIZACION_CONSIGNADA = "regularización consignada.";
	private static final String REGULARIZACION_INCOMPATIBLES_ENTRE_SI = "Ha seleccionado causas de regularización incompatibles entre sí.";
	/**
	 * Characters accepted by validaNifMayus: uppercase ASCII letters and digits only. A lowercase
	 * letter, a space or an accented letter makes an identifier fail the R9002, R9006 or R9016
	 * check.
	 */
	public static final String VALIDOSNIF = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/**
	 * Earnings threshold for the housing-loan reduction. validar rejects presviv at or above it,
	 * and calcular grants the 2 percent minoration only below it. Two percent of it is 660.144,
	 * which rounds half up to the 660.14 cap applied in regularizacion.
	 */
	private static final BigDecimal LIMITE_33007_CON_20 = new BigDecimal("33007.20");
	private static final BigDecimal LIMITE_22000 = new BigDecimal("22000.00");
	/**
	 * Multiplier of the amount by which retrib exceeds an exemption threshold;
	 * rendimientosSujetosARetencion caps cuota at that product. For retrib 15000 and threshold
	 * 12643 the cap is 2357 × 0.43 = 1013.51.
	 */
	private static final BigDecimal LIMITE = new BigDecimal("0.43");
	/**
	 * Two percent rate used for the housing-loan minoration and its limits, as in minopago =
	 * retrib × 0.02.
	 */
	private static final BigDecimal CERODOS = new BigDecimal("0.02");
	/**
	 * Amounts are built from strings, so each holds its exact written value and scale. The BD
	 * names only spell out the number; the methods below show what each one feeds.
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
	/**
	 * Slope of the falling term in the general reduction between rnt 11250 and 14450. The term
	 * 3700 − 1.15625 × (rnt − 11250) reaches exactly 0 at 14450, since 3200 × 1.15625 = 3700.
	 */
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
	/**
	 * Divisor that halves cuota into cuotacm. Dividing a decimal by 2 always gives a finite
	 * result, so the unrounded divide cannot throw.
	 */
	private static final BigDecimal BD2 = new BigDecimal("2.00");
	private static final BigDecimal BD5565 = new BigDecimal("5565.00");
	private static final BigDecimal BD05 = new BigDecimal("0.50");
	private static final BigDecimal BD13115 = new BigDecimal("13115.00");
	private static final BigDecimal BD16825 = new BigDecimal("16825.00");
	private static final BigDecimal BD15 = new BigDecimal("1.5");
	private static final BigDecimal BD17492 = new BigDecimal("17492.00");
	private static final BigDecimal BD15168 = new BigDecimal("15168.00");
	private static final BigDecimal BD16730 = new BigDecimal("16730.00");
	private static final BigDecimal BD14641 = new BigDecimal("14641.00");
	private static final BigDecimal BD15845 = new BigDecimal("15845.00");
	private static final BigDecimal BD12643 = new BigDecimal("12643.00");
	private static final BigDecimal BD13455 = new BigDecimal("13455.00");
	private static final BigDecimal BD14251 = new BigDecimal("14251.00");
	private static final BigDecimal BD17386 = new BigDecimal("17386.00");
	private static final BigDecimal BD1510650 = new BigDecimal("15106.50");
	private static final BigDecimal BD1645150 = new BigDecimal("16451.50");
	private static final BigDecimal BD14576 = new BigDecimal("14576.00");
	private static final BigDecimal BD15733 = new BigDecimal("15733.00");
	private static final BigDecimal BD13000 = new BigDecimal("13000.00");
	private static final BigDecimal BD1356150 = new BigDecimal("13561.50");
	private static final BigDecimal BD14184 = new BigDecimal("14184.00");
	private static final BigDecimal BD040 = new BigDecimal("0.40");
	private static final BigDecimal BD66014 = new BigDecimal("660.14");
	/**
	 * Bracket bounds and rates used by escala. Each fixed amount equals the tax accumulated up to
	 * that bracket's lower bound: 12450 × 0.19 = 2365.50, plus 7750 × 0.24 gives 4225.50, plus
	 * 15000 × 0.30 gives 8725.50, plus 24800 × 0.37 gives 17901.50. The scale therefore has no
	 * jumps at the bounds.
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
	 * Labels stored in comhijo1 to comhijo3 for the first three descendants in birth order, chosen
	 * by each descendant's isPorEntero flag.
	 */
	private static final String POR_MITAD = "Por mitad";
	private static final String POR_ENTERO = "Por entero";
	/**
	 * Bean key of the birth-year ordered copy of descendientes built by ordenarDescendientes. The
	 * minimum methods index into this copy using the original list's size.
	 */
	private static final String DESCENDIENTES_ORDENADOS = "descendientesOrdenados";

	/**
	 * Field names attached to some validation errors; they match the bean keys being checked.
	 * Other checks pass the same names as literals.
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
	 * Runs every input check and returns true only when the bean's error list is empty afterwards.
	 * Each failed check calls setErr with a code, a message, a field key and an index: the list
	 * position for descendants, ascendants or causes, and −1 otherwise. desdeFichero only changes
	 * which code and message are used when anoper or percibido is zero. Besides checking, it
	 * writes derived counts, the ordered descendant list and the regularizacion flag into the
	 * bean, and later steps rely on these.
	 */
	@Override
	public boolean validar(final PerceptorBean perceptorBean, final boolean desdeFichero) {

		// Se realizan los cálculos de descendientes y ascendientes y se acumulan en el bean
		this.calculoYComputoDeDescendientes(perceptorBean);
		this.calculoYComputoDeAscendientes(perceptorBean);

		// Must run before the regularization checks below, because they read the regularizacion
		// flag that this call derives from the causa selections.
		this.setRegularizacion(perceptorBean);
		// borrarErr is called only when getErr returns null; an existing list is left as it is.
		if (null == perceptorBean.getErr()) {
			perceptorBean.borrarErr();
		}
		// One validator is reused for the retainer, earner and spouse NIFs. Each isOk reading
		// comes right after the checkNif call for the same NIF.
		ValidaNif vln = new ValidaNif();

		String nifRet = (String) perceptorBean.getValor("nifret");
		// checkNif runs before the blank test because its result also feeds validaNombre below,
		// even when the NIF turns out to be blank.
		int resul = vln.checkNif(nifRet);
		// The else-if chain reports only the first failing reason: a blank NIF gives R9001, a
		// character outside VALIDOSNIF gives R9002, and a rejected check digit or type gives
		// R9003.
		if ("".equals(nifRet.trim())) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9001", "No existe NIF del retenedor.", "nifret", -1));
		} else if (!validaNifMayus(nifRet)) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9002", "El NIF del retenedor es incorrecto.", "nifret", -1));
		} else if (resul == -1 || !vln.isOk()) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9003", "El NIF del retenedor es incorrecto.", "nifret", -1));
		}
		// The retainer's name is checked against the type returned for the retainer's NIF, so the
		// name rule depends on that NIF result.
		if (!ValidaNif.validaNombre(resul, (String) perceptorBean.getValor("aperet"))) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9004", "Contenido incorrecto en Apellidos y nombre del retenedor.", "aperet", -1));
		}

		String nifPer = (String) perceptorBean.getValor("nifper");
		// resul now holds the earner's NIF type, which validaNombrePerceptor uses next; the spouse
		// check overwrites it afterwards.
		resul = vln.checkNif(nifPer);
		// A blank NIF and a NIF that is not of a natural person both give R9005. The character and
		// check-digit tests run only when that passes.
		if ("".equals(nifPer.trim()) || !vln.esPersonaFisica(resul, false)) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9005", "NIF del perceptor obligatorio de persona física.", "nifper", -1));
		} else if (!validaNifMayus(nifPer)) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9006", "NIF del perceptor obligatorio de persona física.", "nifper", -1));
		} else if (resul == -1 || !vln.isOk()) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9007", "NIF del perceptor incorrecto.", "nifper", -1));
		}

		if (!validaNombrePerceptor((String) perceptorBean.getValor("apeper"), resul)) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9009", "Contenido incorrecto en Apellidos y nombre del perceptor.", "apeper", -1));
		}

		// A zero year means the field was left empty. It gets R9010 on screen input or R9011 from
		// a file, and the range test is then skipped so that only one year error is added.
		boolean bValidarRangoAnio = true;
		final Integer anioPer = (Integer) perceptorBean.getValor("anoper");
		if (anioPer.intValue() == 0) {
			if (!desdeFichero) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9010", "Año de nacimiento del perceptor obligatorio.", "anoper", -1));
			} else {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9011", "Año nacimiento perceptor incorrecto.", "anoper", -1));
			}
			bValidarRangoAnio = false;
		}
		// Years outside 1905 to 2018 inclusive are rejected. Ages elsewhere in this class are also
		// computed against 2018.
		if (bValidarRangoAnio && (anioPer.intValue() < 1905 || anioPer.intValue() > 2018)) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9012", "Año nacimiento perceptor incorrecto.", "anoper", -1));
		}

		// situfam must be 1, 2 or 3. Value 1 also needs at least one descendant, and value 2 needs
		// a valid spouse NIF.
		final int situFam = (Integer) perceptorBean.getValor("situfam");
		if (situFam < 1 || situFam > 3) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9013", "La situación familiar del perceptor es obligatoria.", "situfam", -1));
		}
		// numdes was written moments ago by calculoYComputoDeDescendientes. It counts every listed
		// descendant, whatever their age.
		final int numDes = (Integer) perceptorBean.getValor("numdes");
		if (situFam == 1 && numDes == 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9014", "La situación familiar \"1\" exige que el contribuyente tenga al menos un descendiente que dé derecho a la reducción de la tributación conjunta para familias monoparentales.", "situfam", -1));
		}

		// Spouse checks run only for situfam 2, in this order: blank, characters, check digit,
		// natural person, then equality with the earner's NIF. Only the first failure is reported.
		if (situFam == 2) {
			String nifCon = (String) perceptorBean.getValor("nifcon");
			resul = vln.checkNif(nifCon);
			if ("".equals(nifCon.trim())) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9015", "NIF del cónyuge obligatorio.", "nifcon", -1));
			} else if (!validaNifMayus(nifCon)) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9016", "El NIF del cónyuge es incorrecto.", "nifcon", -1));
			} else if (resul == -1 || !vln.isOk()) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9017", "El NIF del cónyuge es incorrecto.", "nifcon", -1));
			} else if (!vln.esPersonaFisica(resul, false)) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9018", "El NIF del cónyuge ha de ser de persona física.", "nifcon", -1));
			} else if (nifCon.equals(nifPer)) {
				// El nif del conyugue no puede ser el mismo que el perceptor.
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9019", "El NIF del cónyuge no puede ser el mismo que el del contribuyente.", "nifcon", -1));
			}
		}

		vln = null;

		// situper must be one of 1 to 4. Only situper 1 also requires a contrato from 1 to 4.
		final int situPer = (Integer) perceptorBean.getValor("situper");
		if (situPer != 1 && situPer != 2
				&& situPer != 3 && situPer != 4) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9020", "El tipo de situación del perceptor es incorrecto.", "situper", -1));
		}

		final int contrato = (Integer) perceptorBean.getValor("contrato");
		if (situPer == 1 && (contrato != 1 && contrato != 2
				&& contrato != 3 && contrato != 4)) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9021", "El tipo de contrato es obligatorio.", "contrato", -1));
		}

		// Error indexes here point into the original, unsorted descendientes list, not into the
		// ordered copy.
		List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");
		final int nD = descendientes.size();
		DescendienteBean d;
		int edad;
		for (int i = 0; i < nD; i++) {
			d = descendientes.get(i);
			// Age is 2018 minus the birth year. A descendant born in 1993 is 25 and, without a
			// disability, gets R9022; a birth year of 1994 gives 24 and passes.
			edad = 2018 - d.getAnioNacimiento().intValue();
			if (edad > 24 && d.getDiscapacidad().intValue() == 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9022", "Descendientes mayores de 25 años sin discapacidad no dan derecho a mínimo.", "descendientes", i));
			}
			// An adoption year of 0 means no adoption and skips the check. Otherwise an adoption
			// year before the birth year gives R9024.
			if (d.getAnioAdopcion().intValue() != 0){
				final int nacimiento = d.getAnioNacimiento().intValue();
				final int adopcion = d.getAnioAdopcion().intValue();
				if (nacimiento > adopcion) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9024", "El año de adopción debe ser igual o mayor al año de nacimiento.", "descendientes", i));
				}
			}
			d = null;
		}
		descendientes = null;

		List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
		final int nA = ascendientes.size();
		AscendienteBean a;
		for (int i = 0; i < nA; i++) {
			a = ascendientes.get(i);
			// Ascendants under 65 by the same 2018 arithmetic need a disability. A birth year of
			// 1954 gives age 64, and with discapacidad 0 that yields R9023.
			edad = 2018 - a.getAnioNacimiento().intValue();
			if (edad < 65 && a.getDiscapacidad().intValue() == 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9023", "Ascendientes menores de 65 años sin discapacidad no dan derecho a mínimo.", "ascendientes", i));
			}
			a = null;
		}
		ascendientes = null;

		// retrib is required: zero gives R9025, and tipoDeRetencionAplicable later divides by it.
		final BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");
		if (retrib.compareTo(PerceptorBeanTipos.CERO) == 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9025", "Las retribuciones totales son obligatorias.", "retrib", -1));
		}

		// irregular1 is bounded twice: at most 90000, and at most 30 percent of retrib. With
		// retrib 50000 the second bound is 15000, so irregular1 of 16000 gives R90281 but not
		// R9026.
		if ((perceptorBean.getValorAsBigDecimal("irregular1").compareTo(BD90000)) > 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9026", "La cuantía máxima de la reducción (art.º 18.2 LIRPF) no puede superar el importe de 90.000 euros.", "irregular1", -1));
		}
		if ((perceptorBean.getValorAsBigDecimal("irregular1").compareTo(retrib.multiply(BD030))) > 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R90281", "La cuantía máxima de la reducción (art.18.2 LIRPF) no puede superar, con carácter general, el 30% de las retribuciones totales.", "irregular1", -1));
		}

		// presviv is unboxed directly in the conditions below, so the bean must hold a non-null
		// Boolean here.
		Boolean presviv = (Boolean) perceptorBean.getValor("presviv");

		// The loan flag is not allowed with retrib at or above 33007.20; a retrib of 33007.19
		// still passes.
		if (presviv && retrib.compareTo(LIMITE_33007_CON_20) >= 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9028", "Las retribuciones totales anuales consignadas no son inferiores a 33.007,20 euros, por lo que en la pantalla de datos económicos deberá desactivarse la casilla relativa a los pagos por préstamos destinados a la adquisición o rehabilitación de la vivienda habitual del perceptor.", "presviv", -1));
		}

		// These values are read once for the regularization checks. causa is indexed from 1 to 11,
		// and index 0 is never tested here.
		boolean regularizacion = ((Boolean) perceptorBean.getValor("regularizacion")).booleanValue();
		BigDecimal tipoa = perceptorBean.getValorAsBigDecimal("tipoa");
		BigDecimal minperfaa = perceptorBean.getValorAsBigDecimal("minperfaa");
		BigDecimal basea = perceptorBean.getValorAsBigDecimal("basea");
		boolean[] causa = (boolean[]) perceptorBean.getValor("causa");
		boolean minorado = ((Boolean) perceptorBean.getValor("minorado")).booleanValue();
		BigDecimal minopagoa = perceptorBean.getValorAsBigDecimal("minopagoa");
		BigDecimal percibido = perceptorBean.getValorAsBigDecimal("percibido");

		// Regularization branch. Every selected cause runs its own compatibility checks and all of
		// them execute, so one input can collect several errors.
		if (regularizacion) {

			// Cause 9 must be the only cause selected among 1 to 11; the loop adds R9032 once and
			// stops. Cause 9 also needs presviv, and basea, minperfaa and tipoa must all be zero.
			if (causa[9]) {
				for (int i = 1; i <= 11; i++) {
					if (causa[i] && i != 9) {
						perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9032", REGULARIZACION_INCOMPATIBLES_ENTRE_SI, "causa", 9));
						break;
					}
				}
				if (!presviv) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9033", "Si el perceptor no comunica que efectúa pagos por préstamos, la causa de regularización no puede ser la realización de pagos por préstamos destinados para la adquisición de la vivienda habitual.", "presviv", -1));
				}
				if (basea.compareTo(PerceptorBeanTipos.CERO) != 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9034", "Base para calcular el tipo de retención determinada antes de la regularización incompatible con la causa de regularización consignada.", ERR_BASEA, -1));
				}
				if (minperfaa.compareTo(PerceptorBeanTipos.CERO) != 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9035", "Mínimo personal y familiar determinado antes de la regularización incompatible con la causa de regularización consignada.", ERR_MINPERFAA, -1));
				}
				if (tipoa.compareTo(PerceptorBeanTipos.CERO) != 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9036", "Tipo de retención aplicado con anterioridad a la regularización incompatible con la causa de regularización consignada.", ERR_TIPOA, -1));
				}
			}

			// Cause 10 follows the same exclusive pattern as cause 9. Any other selected cause
			// gives R9037, and basea, minperfaa and tipoa must be zero.
			if (causa[10]) {
				for (int i = 1; i <= 11; i++) {
					if (causa[i] && i != 10) {
						perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9037", REGULARIZACION_INCOMPATIBLES_ENTRE_SI, "causa", 10));
						break;
					}
				}
				if (basea.compareTo(PerceptorBeanTipos.CERO) != 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9038", "Base para calcular el tipo de retención determinada antes de la regularización incompatible con la causa de regularización consignada.", ERR_BASEA, -1));
				}
				if (minperfaa.compareTo(PerceptorBeanTipos.CERO) != 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9039", "Mínimo personal y familiar determinado antes de la regularización incompatible con la causa de regularización consignada.", ERR_MINPERFAA, -1));
				}
				if (tipoa.compareTo(PerceptorBeanTipos.CERO) != 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9040", "Tipo de retención aplicado con anterioridad a la regularización incompatible con la causa de regularización consignada.", ERR_TIPOA, -1));
				}
				// With cause 10, presviv together with retrib below the 33007.20 threshold gives
				// R9041. R9081 further down rejects presviv with cause 10 at any earnings.
				if (presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9041", "Si el perceptor ha comunicado que efectúa pagos para el préstamo de su vivienda la causa de regularización no puede ser la improcedencia de reducción del tipo de retención por pagos de préstamos destinados a la adquisición o rehabilitación de su vivienda habitual.", "presviv", -1));
				}				
			}

			// A prior minoration flag needs a nonzero prior minoration amount.
			if (minorado && minopagoa.compareTo(PerceptorBeanTipos.CERO) == 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9042", "Debe consignar el importe de la minoración por pagos de préstamos para vivienda antes de la regularización.", ERR_MINOPAGOA, -1));
			}

			BigDecimal retriba = perceptorBean.getValorAsBigDecimal("retriba");
			// Cap for the prior minoration: 2 percent of retriba, truncated to cents. With retriba
			// 20000 the cap is 400.00, so with minorado set minopagoa may not exceed 400.00 here.
			// Whatever retriba is, minopagoa may never exceed 660.14.
			BigDecimal aux2 = retriba.multiply(CERODOS).setScale(2, BigDecimal.ROUND_DOWN);
			if (minorado && ((minopagoa.compareTo(BD66014) > 0) || minopagoa.compareTo(aux2) > 0)) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9044", "El importe de la minoración por pagos de préstamos para vivienda determinado antes de la regularización no puede superar el 2 por 100 de las retribuciones totales anuales determinadas antes de la regularización ni tampoco ser mayor de 660,14 euros.", "minorado", -1));
			}
			aux2 = null;

			// When the earner reports loan payments now but no minoration was applied before, the
			// cause must be 9 or 11; otherwise R9045 is added.
			if (!causa[9] && !causa[11] && presviv && !minorado && !causa[11]) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9045", "Si el perceptor ha comunicado que realiza pagos para el préstamo de su vivienda y antes de la regularización no se aplicó minoración por dicho concepto por pagos, la causa de regularización debe ser \"El perceptor ha comunicado que realiza pagos por préstamos destinados a la adquisición o rehabilitación de su vivienda habitual\".", ERR_MINORADO, -1));
			}

			// Cause 11 excludes every other cause and requires zero importea, basea, minperfaa and
			// tipoa. All of its errors point at cause index 11.
			if (causa[11]) {
				for (int i = 1; i <= 11; i++) {
					if (causa[i] && i != 11) {
						perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9046", REGULARIZACION_INCOMPATIBLES_ENTRE_SI, "causa", 11));
						break;
					}
				}

				BigDecimal importea = perceptorBean.getValorAsBigDecimal("importea");
				if (importea.compareTo(PerceptorBeanTipos.CERO) != 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9051", "Retenciones totales anuales determinadas antes de la regularización incompatible con Otras causas de regularización.", "causa", 11));
				}
				if (basea.compareTo(PerceptorBeanTipos.CERO) != 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9053", "Base para calcular el tipo de retención determinada antes de la regularización incompatible con Otras causas de regularización.", "causa", 11));
				}
				if (minperfaa.compareTo(PerceptorBeanTipos.CERO) != 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9054", "Mínimo personal y familiar determinado antes de la regularización incompatible con Otras causas de regularización.", "causa", 11));
				}
				if (tipoa.compareTo(PerceptorBeanTipos.CERO) != 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9055", "Tipo de retención aplicado con anterioridad a la regularización incompatible con Otras causas de regularización.", "causa", 11));
				}
			} else if (!causa[11]) {

				// Without cause 11, retriba is required and must be at least percibido. For
				// example, retriba 12000 with percibido 15000 gives R9056.
				if (retriba.compareTo(percibido) < 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9056", "Las Retribuciones ya satisfechas con anterioridad a la regularización no pueden ser superiores a las Retribuciones anuales consideradas con anterioridad.", "retriba", -1));
				}
				if (retriba.compareTo(PerceptorBeanTipos.CERO) == 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9057", "Las retribuciones anuales consideradas con anterioridad a la regularización son obligatorias.", "retriba", -1));
				}

				// Inside this branch causa[11] is false, so the test reduces to neither cause 9
				// nor cause 10. In that case a prior minimum minperfaa is required.
				if (!causa[9] && !causa[10] && !causa[11]) {
					if (minperfaa.compareTo(PerceptorBeanTipos.CERO) == 0) {
						perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9058", "Mínimo personal y familiar determinado antes de la regularización es obligatorio.", "minperfaa", -1));
					}
				}
			}

			// Every regularization needs percibido, and desdeFichero picks the code.
			// regularizacion later divides by retrib − percibido, which R9061 keeps positive.
			if (percibido.compareTo(PerceptorBeanTipos.CERO) == 0) {
				if (!desdeFichero) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9059", "Las retribuciones ya satisfechas con anterioridad a la regularización son obligatorias.", "percibido", -1));
				} else {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9060", "Falta contenido en Retribuciones ya satisfechas.", "percibido", -1));
				}

			}
			// retrib must be strictly above percibido: retrib 20000 with percibido 20000 gives
			// R9061.
			if (retrib.compareTo(percibido) <= 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9061", "Las Retribuciones totales consignadas en Datos económicos (importes anuales) no pueden ser inferiores o iguales a las Retribuciones ya satisfechas con anterioridad a la regularización.", "retrib", -1));
			}
			// Scans causa from index 1 for a selected entry. Reaching causa.length means no cause
			// is selected, and R9062 is added.
			int i = 1;
			while ((i < causa.length) && (!causa[i])) {
				i++;
			}
			if (i == causa.length) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9062", "No ha seleccionado ninguna causa de regularización.", "causa", -1));
			}
			// Causes 3, 4 and 5 each demand a matching input: a compensatory pension amount in
			// conyuge, child support in anualidades, or situfam 3.
			if (causa[3]) {
				// perceptor se ha divorciado de su cónyuge y se le ha asignado una pensión compensatoria a favor del cónyuge
				if (perceptorBean.getValorAsBigDecimal("conyuge").compareTo(PerceptorBeanTipos.CERO) == 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9063", "No ha consignado el importe de la Pensión compensatoria a favor del cónyuge.", "conyuge", -1));
				}
			}
			if (causa[4]) {
				// perceptor se ha divorciado y se le ha reconocido el derecho a Anualidades por alimentos a favor de hijos
				if (perceptorBean.getValorAsBigDecimal("anualidades").compareTo(PerceptorBeanTipos.CERO) == 0) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9064", "No ha consignado el importe de las Anualidades por alimentos a favor de hijos.", "anualidades", -1));
				}
			}
			if (causa[5]) {
				// cambio de la situación familiar '2' a la situación familiar '3'
				if (situFam != 3) {
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9065", "Si selecciona como causa de regularización el cambio de la situación familiar '2' a la situación familiar '3', sólo puede seleccionar situación familiar '3'.", "situfam", -1));
				}
			}

			// Causes 6, 7 and 8 are pairwise exclusive; any two of them together give R9066 once.
			if ((causa[6] && causa[7]) || (causa[6] && causa[8])
					|| (causa[7] && causa[8])) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9066", "Ha seleccionado dos causas de regularización incompatibles entre sí.", "causa", -1));
			}

			// resiceme, renceme and rencemea are checked against causes 6, 7 and 8. Each mismatch
			// adds its own error, and several can apply together.
			boolean resiceme = ((Boolean) perceptorBean.getValor("resiceme")).booleanValue();

			if (resiceme && causa[6]) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9068", "Si el contribuyente es residente en Ceuta o Melilla, la causa de regularización no puede ser la pérdida de la condición de residente en Ceuta o Melilla.", "causa", 6));
			}
			if (!resiceme && causa[7]) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9069", "Si el contribuyente no es residente en Ceuta o Melilla, la causa "
						+ "de regularización no puede ser la adquisición de la condición de residente en Ceuta o Melilla.", "causa", 7));
			}
			if (!resiceme && causa[8]) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9070", "Si el contribuyente no es residente en Ceuta o Melilla, la causa de regularización no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla por residentes en Ceuta o Melilla.", "resiceme", -1));
			}
			if (((Boolean) perceptorBean.getValor("renceme")).booleanValue() && causa[8]) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9071", "Si el contribuyente obtiene rendimientos en Ceuta o Melilla, la causa de Regularización no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla.", "causa", 8));
			}

			boolean rencemea = ((Boolean) perceptorBean.getValor("rencemea")).booleanValue();
			if ((!rencemea && causa[6])) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9072", "Si el contribuyente no obtenía rendimientos en Ceuta o Melilla con anterioridad a la regularización, no podrá seleccionar como causa de regularización la pérdida de la condición de residente en Ceuta o Melilla.", "causa", 6));
			}
			if ((!rencemea && causa[8])) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9073", "Si el contribuyente no obtenía rendimientos en Ceuta o Melilla con anterioridad a la regularización, la causa de ésta no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla.", "causa", 8));
			}

			// tipoa must lie between 0 and TIPO_MAXIMO_N2018 inclusive. The message prints the
			// integer part of the maximum.
			if (tipoa.compareTo(PerceptorBeanTipos.CERO) < 0 || tipoa.compareTo(PerceptorBeanTipos.TIPO_MAXIMO_N2018) > 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9074", "Tipo de retención anterior debe estar comprendido entre 0 y " + PerceptorBeanTipos.TIPO_MAXIMO_N2018.intValue() + '.', "tipoa", -1));
			}
			// Causes 9 and 10 require retrib to equal retriba. A rise gives R9079 and a fall gives
			// R9080, and both messages point at cause index 9.
			if (retrib.compareTo(retriba) > 0 && (causa[9] || causa[10])) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9079", "La causa de regularización consignada es incompatible con el aumento del importe de las retribuciones totales anuales. En consecuencia, deberán efectuarse dos regularizaciones sucesivas: la primera, por la causa consignada, sin considerar el aumento de retribuciones, y la segunda, por la causa de regularización correspondiente a dicho aumento.", "causa", 9));
			}
			if (retrib.compareTo(retriba) < 0 && (causa[9] || causa[10])) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9080", "La causa de regularización consignada es incompatible con la disminución del importe de las retribuciones totales anuales. En consecuencia, deberán efectuarse dos regularizaciones sucesivas: la primera, por la causa de regularización correspondiente a la disminución de retribuciones, y la segunda, por la causa de regularización consignada.", "causa", 9));
			}
			if (causa[10] && presviv) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9081", "La causa de regularización consignada es incompatible con la activación de la casilla de la pantalla de Datos Económicos relativa a los pagos por préstamos destinados a la vivienda habitual del perceptor. En consecuencia, deberá desactivarse dicha casilla.", "presviv", -1));
			}
			// Cause 10 needs minorado set and a nonzero minopagoa; failing either one gives R9082.
			if (causa[10] && (minopagoa.compareTo(PerceptorBeanTipos.CERO) == 0 || !minorado)) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9082", "Si la causa de regularización es la 10 debe indicar, que en algún momento se aplicó la minoración por pagos y consignar el importe de la misma anteriormente determinado.", ERR_MINOPAGOA, -1));
			}
			// Without cause 10 or 11 and without presviv, minopagoa is capped at 2 percent of
			// percibido, unrounded. For example, percibido 10000 allows at most 200.
			if ((!causa[10] && !causa[11] && !presviv) && (minopagoa.compareTo(CERODOS.multiply(percibido)) > 0)) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9086", "El importe de la minoración por pagos de préstamos para vivienda determinado antes de la regularización no puede superar el 2 por 100 de las retribuciones ya satisfechas con anterioridad a la regularización.", ERR_MINOPAGOA, -1));
			}
		} else if (regularizacion == false) {
			// With no cause selected, every pre-regularization amount and flag must be zero or
			// false, and each nonzero field gets its own error.
			if (perceptorBean.getValorAsBigDecimal("percibido").compareTo(PerceptorBeanTipos.CERO) > 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9087", "Retribuciones ya satisfechas con anterioridad a la regularización incompatible con Regularización no cumplimentada.", "percibido", -1));
			}
			if (perceptorBean.getValorAsBigDecimal("retenido").compareTo(PerceptorBeanTipos.CERO) > 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9088", "Retenciones e ingresos a cuenta ya practicados incompatible con Regularización no cumplimentada.", "retenido", -1));
			}
			if (perceptorBean.getValorAsBigDecimal("retriba").compareTo(PerceptorBeanTipos.CERO) > 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9089", "Retribuciones anuales consideradas con anterioridad a la regularización incompatible con Regularización no cumplimentada.", "retriba", -1));
			}
			if (perceptorBean.getValorAsBigDecimal("importea").compareTo(PerceptorBeanTipos.CERO) > 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9090", "Retenciones totales anuales determinadas antes de la regularización incompatible con Regularización no cumplimentada.", "importea", -1));
			}
			if (((Boolean) perceptorBean.getValor("rencemea")).booleanValue()) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9077", "Los rendimientos anteriores a la regularización fueron obtenidos en Ceuta o Melilla incompatible con Regularización no cumplimentada.", "causa", -1));
			}
			if (perceptorBean.getValorAsBigDecimal("basea").compareTo(PerceptorBeanTipos.CERO) > 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9091", "Base para calcular el tipo de retención determinada antes de la regularización incompatible con Regularización no cumplimentada.", "basea", -1));
			}
			if (perceptorBean.getValorAsBigDecimal("minperfaa").compareTo(PerceptorBeanTipos.CERO) > 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9092", "Mínimo personal y familiar determinado antes de la regularización incompatible con Regularización no cumplimentada.", ERR_MINPERFAA, -1));
			}
			if (perceptorBean.getValorAsBigDecimal("tipoa").compareTo(PerceptorBeanTipos.CERO) > 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9093", "Tipo de retención aplicado con anterioridad a la regularización incompatible con Regularización no cumplimentada.", ERR_TIPOA, -1));
			}
			if (((Boolean) perceptorBean.getValor("minorado")).booleanValue()) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9075", "Minoración por pagos de préstamos  para vivienda antes de la regularización incompatible con Regularización no cumplimentada.", "minorado", -1));
			}
			// Unlike the other amounts, which are rejected only when positive, minopagoa is
			// rejected when it is nonzero, so negative values fail too.
			if (perceptorBean.getValorAsBigDecimal("minopagoa").compareTo(PerceptorBeanTipos.CERO) != 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9076", "Importe de la minoración por pagos de préstamos para vivienda antes de la regularización incompatible con Regularización no cumplimentada.", "minopago", -1));
			}

			int i = 1;
			while ((i <= causa.length) && (causa[i])) {
				i++;
			}
			if (i == causa.length) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9078", "Si no hay Regularización no puede seleccionar ninguna causa de Regularización.", "causa", -1));
			}
		}

		// The boolean mirrors the list; callers read the entries themselves through getErrores.
		return perceptorBean.getErr().isEmpty();
	}

	/**
	 * Fills the bean with every intermediate value and the final tipo and importe in a fixed
	 * order, each step reading keys written by earlier ones. It expects validar to have run on the
	 * same bean, since it reads regularizacion, numdes and the ordered descendant list that
	 * validar writes. It also divides by retrib, which validar requires to be nonzero.
	 */
	@Override
	public void calcular(final PerceptorBean perceptorBean) {

		// 1. Cálculo de Gastos Deducibles
		this.calculosGastosDeducibles(perceptorBean);
		// 2. Cálculo de Rendimiento Neto del Trabajo
		this.rendimientoNetoTrabajo(perceptorBean);
		// 3. Reducción por obtención de Rendimientos del Trabajo
		this.reduccionPorObtencionDeRendimientosDelTrabajo(perceptorBean);
		// 4. Rendimiento Neto Reducido
		this.rendimientoNetoReducido(perceptorBean);
		// 5. Reducción por pensionista de la Seguridad Social o Clases Pasivas
		this.reduccionPensionistaDeLaSSOClasesPasivas(perceptorBean);
		// 5.2. Reducción por tener más de 2 descendientes
		this.reduccionMasDe2Descendientes(perceptorBean);
		// 5.3. Reducción porque el contribuyente es desempleado
		this.reduccionPorSerDesempleado(perceptorBean);
		// 6. Mínimo personal y familiar
		this.minimoPersonalYFamiliar(perceptorBean);
		// 7. Base para calcular el tipo de retención = Rendimiento Neto Reducido
		// - Reducciones (por pensionista de la SS, por más de 2 descendientes y por desempleado)
		this.baseParaCalcularElTipoDeretencion(perceptorBean);
		// 8. Cuota de retención (cuota íntegra - cuota mínimo personal)
		this.cuotaDeRetencion(perceptorBean);
		// 9. Tipo previo de retención
		this.tipoPrevioRetencion(perceptorBean);
		// 10.3 Aplicación de la reducción por préstamos para vivienda
		this.aplicacionReduccionPagoPrestamos(perceptorBean);
		// 10.4. Tipo de retención (porcentaje)
		this.tipoDeRetencionAplicable(perceptorBean);
		// 10.5. Importe anual de retenciones e ingresos a cuenta
		this.importeAnualRetencionesIngresosACuenta(perceptorBean);
		// Si es caso de regularización, tipo por regularización.
		if (((Boolean) perceptorBean.getValor("regularizacion")).booleanValue()) {
			// For regularizations, the yearly figures above stay in the bean. regularizacion then
			// writes importereg, minopago, tiporeg and a replacement importe, reusing cuota and
			// ceumeli from the earlier steps.
			this.regularizacion(perceptorBean);
		}

	}

	/**
	 * Computes the regularized rate tiporeg and the amount importe for the rest of the year. It
	 * first picks the regularized quota importereg according to the Ceuta or Melilla situation. It
	 * then works out the loan minoration minopago for the selected cause and spreads importereg,
	 * less retenido and minopago, over retrib − percibido. The rate is clamped, and when no cause
	 * 5, 6, 8, 9, 10 or 11 is set, two keep-the-old-rate rules may apply. retrib − percibido must
	 * be nonzero, which validar's R9061 ensures.
	 */
	private void regularizacion(final PerceptorBean perceptorBean) {
		boolean[] causa = (boolean[]) perceptorBean.getValor("causa");
		Boolean rencemea = (Boolean) perceptorBean.getValor("rencemea");
		Boolean resiceme = (Boolean) perceptorBean.getValor("resiceme");
		Boolean renceme = (Boolean) perceptorBean.getValor("renceme");
		Boolean ceumeli = (Boolean) perceptorBean.getValor("ceumeli");
		BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");
		BigDecimal retriba = perceptorBean.getValorAsBigDecimal("retriba");

		// Gaining Ceuta or Melilla status mid-year: the part already paid keeps the full quota
		// share, and the rest gets 40 percent. With cuota 3000, retrib 30000 and percibido 10000,
		// 10000 × 0.1 = 1000 plus 20000 × 0.04 = 800 gives importereg 1800.
		if (ceumeli && !rencemea && (causa[7] || causa[11])) {
			// Importe regularizacion = cuota*(Percibido/Total) + cuota*0,40*(Total-Percibido)/Total
			BigDecimal aux1 = perceptorBean.getValorAsBigDecimal("percibido").multiply(perceptorBean.getValorAsBigDecimal("cuota").divide(retrib,
					10, BigDecimal.ROUND_HALF_UP));
			// Quota shares are divided at 10 decimals, half up, before multiplying, so importereg
			// can carry long fractions. tiporeg is only truncated to 2 decimals later.
			BigDecimal aux2 = (retrib.subtract(perceptorBean.getValorAsBigDecimal("percibido"))).multiply(perceptorBean.getValorAsBigDecimal("cuota").multiply(BD040).divide(retrib,
					10, BigDecimal.ROUND_HALF_UP));
			perceptorBean.setValor("importereg", aux1.add(aux2));
		} else if (resiceme && !renceme && rencemea && (causa[8] || causa[11])) {
			// Importe regularizacion = cuota*0,40*(Percibido/Total) + cuota*(Total-Percibido)/Total
			BigDecimal aux1 = perceptorBean.getValorAsBigDecimal("percibido").multiply(perceptorBean.getValorAsBigDecimal("cuota").multiply(BD040).divide(retrib,
					10, BigDecimal.ROUND_HALF_UP));
			// Together with aux1 above, this is the reverse split: the paid part gets 40 percent
			// of the quota share and the rest gets the full share. With cuota 3000, retrib 30000
			// and percibido 10000 that is 400 + 2000 = 2400.
			BigDecimal aux2 = (retrib.subtract(perceptorBean.getValorAsBigDecimal("percibido"))).multiply(perceptorBean.getValorAsBigDecimal("cuota").divide(retrib,
					10, BigDecimal.ROUND_HALF_UP));
			perceptorBean.setValor("importereg", aux1.add(aux2));
		} else if (ceumeli && rencemea) {
			// Importe regularizacion = 40% cuota
			perceptorBean.setValor("importereg", perceptorBean.getValorAsBigDecimal("cuota").multiply(BD040));
		} else {
			// All remaining combinations regularize the full cuota.
			perceptorBean.setValor("importereg", perceptorBean.getValorAsBigDecimal("cuota"));
		}
		BigDecimal aux1 = null;
		BigDecimal aux2 = null;
		// minopago is rebuilt from the prior minopagoa according to the cause. Every branch
		// overwrites the value that aplicacionReduccionPagoPrestamos stored earlier.
		Boolean presviv = (Boolean) perceptorBean.getValor("presviv");
		Boolean minorado = (Boolean) perceptorBean.getValor("minorado");
		BigDecimal percibido = perceptorBean.getValorAsBigDecimal("percibido");
		BigDecimal minopagoa = perceptorBean.getValorAsBigDecimal("minopagoa");
		// For causes 1 to 8, a minoration that still applies moves by 2 percent of the change in
		// yearly pay. For example, minopagoa 400 with retriba 20000 and retrib 25000 gives 400 +
		// 100 = 500.
		if (causa[1] || causa[2] || causa[3] || causa[4] || causa[5] || causa[6]
				|| causa[7] || causa[8]) {
			// pueden haber habido cambios en la Situación Familiar, en la Situación del Perceptor, en los importes de las pensiones compensatorias o anualidades por alimentos,
			// en la condición de residente en Ceuta o Melilla o se ha comunicado que se efectúan pagos por préstamos destinados para la vivienda y el perceptor tiene derecho a la
			// minoración por este concepto

			if (minorado && presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0) {
				
				// El perceptor tenía derecho a la minoración y sigue teniendo derecho a la reducción para la vivienda
				BigDecimal aux = retrib.subtract(retriba).abs();
				// The higher, lower and equal cases are written out separately, but all three
				// equal minopagoa + 0.02 × (retrib − retriba).
				if (retrib.compareTo(retriba) > 0) {
					perceptorBean.setValor("minopago", minopagoa.add(aux.multiply(CERODOS)));										
				} else if (retrib.compareTo(retriba) < 0) {
					perceptorBean.setValor("minopago", minopagoa.subtract(aux.multiply(CERODOS)));
				} else {
					perceptorBean.setValor("minopago", minopagoa);
				}
				
			} else if (minorado && !presviv) {
				// Sigue estando la minoración por pagos de préstamos para viv.
				perceptorBean.setValor("minopago", minopagoa);
			} else {
				// Sigue NO estando la minoración por pagos de préstamos para viv. y no le corresponde la minoración por pago de préstamos.
				perceptorBean.setValor("minopago", PerceptorBeanTipos.CERO);
			}
		} else if (causa[9] && presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0) {
			// El perceptor declara, con fecha posterior, pagos a préstamos.
			aux1 = retrib.subtract(percibido);
			// Cause 9 grants 2 percent of the pay still to come, added to any earlier minoration.
			// For example, retrib 30000 and percibido 10000 give 400, added on top of minopagoa
			// when minorado is set.
			if (minorado) {
				perceptorBean.setValor("minopago", minopagoa.add(aux1.multiply(CERODOS)));
			} else {
				perceptorBean.setValor("minopago", aux1.multiply(CERODOS));
			}
		} else if (causa[10] && minorado && !presviv) {
			// Se deja de aplicar la minoración por pagos a préstamos para vivienda
			aux1 = retrib.subtract(percibido).multiply(CERODOS);
			// Cause 10 removes the minoration for the remaining pay. With minopagoa 100, retrib
			// 30000 and percibido 20000 the result is 100 − 200 = −100, which validarPostCalculos
			// reports as R9085.
			perceptorBean.setValor("minopago", minopagoa.subtract(aux1));
		} else if (causa[11]) {
			// Cause 11 combines the earlier rules: adjust a continuing minoration by the change in
			// pay, keep it when the loan flag is off, start a new one on the remaining pay, or
			// drop it.
			if (minorado && presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0) {
				if (retrib.compareTo(retriba) > 0) {
					perceptorBean.setValor("minopago", minopagoa.add(CERODOS.multiply(retrib.subtract(retriba))));
				} else if (retrib.compareTo(retriba) < 0) {
					perceptorBean.setValor("minopago", minopagoa.subtract(CERODOS.multiply(retriba.subtract(retrib))));
				} else {
					perceptorBean.setValor("minopago", minopagoa);
				}
			} else if (minorado && !presviv) {
				// Sigue estando la minoración por pagos de préstamos para viv.
				perceptorBean.setValor("minopago", minopagoa);
			} else if (!minorado && presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0) {
				// El perceptor aplica por primera vez la minoración.
				perceptorBean.setValor("minopago", CERODOS.multiply(retrib.subtract(percibido)));
			} else {
				// Sigue NO estando la minoración por pagos de préstamos para viv.
				perceptorBean.setValor("minopago", BigDecimal.ZERO);
			}
		} else {
			perceptorBean.setValor("minopago", PerceptorBeanTipos.CERO);
		}
		// With the loan flag set, minopago is also capped at PORCENTAJE2.
		if (presviv && perceptorBean.getValorAsBigDecimal("minopago").compareTo(PerceptorBeanTipos.PORCENTAJE2) > 0) {
			perceptorBean.setValor("minopago", PerceptorBeanTipos.PORCENTAJE2);
		}

		// Truncated to cents, then capped at 660.14, which is 0.02 × 33007.20 = 660.144 rounded
		// half up.
		perceptorBean.setValor("minopago", perceptorBean.getValorAsBigDecimal("minopago").setScale(2, BigDecimal.ROUND_DOWN));
		aux1 = CERODOS.multiply(LIMITE_33007_CON_20).setScale(2, BigDecimal.ROUND_HALF_UP);
		if (perceptorBean.getValorAsBigDecimal("minopago").compareTo(aux1) > 0) {
			perceptorBean.setValor("minopago", aux1);
		}
		aux1 = null;

		// Calculo tipoReg. Importereg-Retenido-Minopago / Retrib - Percibido
		BigDecimal dividendo = perceptorBean.getValorAsBigDecimal("importereg")
				.subtract(perceptorBean.getValorAsBigDecimal("retenido"))
				.subtract(perceptorBean.getValorAsBigDecimal("minopago"));
		// A zero divisor would make the divide throw ArithmeticException; validar's R9061 requires
		// retrib to be above percibido.
		BigDecimal divisor = retrib.subtract(percibido);
		// The quotient is a fraction of the remaining pay, turned into a percentage by moving the
		// point two places. With importereg 1800, retenido 500, minopago 0 and remaining pay
		// 20000, 1300 / 20000 = 0.065, so tiporeg is 6.5 before truncation.
		BigDecimal resul = dividendo.divide(divisor, 10, BigDecimal.ROUND_HALF_UP);
		perceptorBean.setValor("tiporeg", resul.movePointRight(2));

		dividendo = null;
		divisor = null;
		resul = null;

		// Si tiporeg es negativo, tiporeg=0
		if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.CERO) < 0) {
			// A negative rate arises when retenido plus minopago exceeds importereg; it becomes
			// zero.
			perceptorBean.setValor("tiporeg", PerceptorBeanTipos.CERO);
		}
		

		int situper = ((Integer) perceptorBean.getValor("situper")).intValue();
		int contrato = ((Integer) perceptorBean.getValor("contrato")).intValue();
		// The rate is truncated, never rounded up: 6.5 becomes 6.50, and 12.349 becomes 12.34.
		perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").setScale(2, BigDecimal.ROUND_DOWN));

		// Se limita el tipo entre los máximos y mínimos aplicables
		if (ceumeli) {
			// In Ceuta or Melilla with rencemea, the Ceuta maximum is tested first, then the
			// general maximum. Because the branches are exclusive, only a rate not cut by a
			// maximum gets a contract minimum.
			if (rencemea && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_CEUTA_N2018) > 0) {
				perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_CEUTA_N2018);
			} else if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_N2018) > 0) {
				perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_N2018);
			} else if (situper == 1
					&& contrato == 3) {
				perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg")
						.max(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA));
			} else if (situper == 1
					&& contrato == 2) {
				perceptorBean.setValor("tiporeg", perceptorBean
						.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA));
			}
		} else if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MAXIMO_N2018) > 0) {
			// Outside Ceuta and Melilla the general maximum applies, or, for situper 1, a floor
			// that depends on contract type 3 or 2.
			perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MAXIMO_N2018);
		} else if (situper == 1
				&& contrato == 3) {
			perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg")
					.max(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES));
		} else if (situper == 1
				&& contrato == 2) {
			perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS));
		}

		// calculo del importe
		perceptorBean.setValor("importe", (retrib.subtract(percibido)).multiply(perceptorBean.getValorAsBigDecimal("tiporeg")).movePointLeft(2).add(perceptorBean.getValorAsBigDecimal("retenido")).setScale(2, BigDecimal.ROUND_HALF_UP));

		// importe was just set from the clamped rate as remaining pay × tiporeg / 100 + retenido,
		// for example 20000 × 6.50 / 100 + 500 = 1800.00. With any of causes 5, 6, 8, 9, 10 or 11
		// these figures are final, and the rules below are skipped.
		if (causa[5] || causa[6] || causa[8] || causa[9] || causa[10] || causa[11]) {
			// el tipo de retencion siempre ha de ser el regularizado
			// el importe siempre es el regularizado
			return;
		}

		// Set when either rule changes tiporeg; the minimum rates and importe are then recomputed
		// at the end.
		boolean revisar = false;

		// Prior base minus prior minimum, floored at zero. It is compared with the current base −
		// minperfa.
		BigDecimal diferencia = (perceptorBean.getValorAsBigDecimal("basea").subtract(perceptorBean.getValorAsBigDecimal("minperfaa"))).compareTo(PerceptorBeanTipos.CERO) > 0
				? perceptorBean.getValorAsBigDecimal("basea").subtract(perceptorBean.getValorAsBigDecimal("minperfaa")) : PerceptorBeanTipos.CERO;
		BigDecimal increimporte = PerceptorBeanTipos.CERO;
		BigDecimal increbasemin = PerceptorBeanTipos.CERO;

		// Rule 1: if that difference did not grow and the new rate exceeds the prior tipoa, tipoa
		// is kept. For example, basea 20000 and minperfaa 5550 against base 19000 and minperfa
		// 5550 give 14450 ≥ 13450, so a higher tiporeg falls back to tipoa.
		if (diferencia.compareTo(perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("minperfa"))) >= 0
				&& (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(perceptorBean.getValorAsBigDecimal("tipoa")) > 0)) {
			// (REGLA 1) la diferencia entre base y mínimo no aumenta: se mantiene el tipo anterior
			perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tipoa"));
			revisar = true;
		} else if (diferencia.compareTo(perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("minperfa"))) < 0) {
			// Rule 2 applies only when the difference grew and the new importe exceeds the prior
			// importea.
			if (perceptorBean.getValorAsBigDecimal("importea").compareTo(
					perceptorBean.getValorAsBigDecimal("importe")) < 0) {
				increimporte = perceptorBean.getValorAsBigDecimal("importe")
						.subtract(perceptorBean.getValorAsBigDecimal("importea"));
				// Growth of base − minimum. With a prior difference of 14450 and now base 21000
				// and minperfa 5550, increbasemin is 15450 − 14450 = 1000.
				increbasemin = perceptorBean.getValorAsBigDecimal("base")
						.subtract(perceptorBean.getValorAsBigDecimal("minperfa")).subtract(diferencia);
				// If importe grew by more than that, it is limited to importea plus the growth.
				// Continuing the example with importea 2500 and importe 4000: 1500 > 1000, so
				// importe becomes 3500.
				if (increimporte.compareTo(increbasemin) > 0) {
					// (REGLA 2) el incremento del importe supera el incremento de la diferencia entre base y mínimo
					revisar = true;
					// El importe será el importe ya ingresado hasta la fecha más lo que corresponda ingresar por el incremento de base
					perceptorBean.setValor("importe", perceptorBean.getValorAsBigDecimal("importea").add(increbasemin));
					// debe recalcularse el tipo de retención
					perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("importe").subtract(perceptorBean.getValorAsBigDecimal("retenido")).divide(retrib.subtract(percibido), 10, BigDecimal.ROUND_HALF_UP).movePointRight(2));
					// The rate has just been derived again from the limited importe: (3500 −
					// retenido 500) / 20000 = 0.15, which gives 15.00 after truncation. A negative
					// result becomes zero instead.
					if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.CERO) < 0) {
						// Si el nuevo importe es inferior al ya ingresado no se practicará retención alguna
					perceptorBean.setValor("tiporeg", PerceptorBeanTipos.CERO);
					} else {
						perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").setScale(2, BigDecimal.ROUND_DOWN));
						// importe is recomputed from the truncated rate, 20000 × 15.00 / 100 + 500
						// = 3500, and increimporte is recomputed from that value.
						perceptorBean.setValor("importe", (retrib.subtract(percibido)).multiply(perceptorBean.getValorAsBigDecimal("tiporeg")).movePointLeft(2).add(perceptorBean.getValorAsBigDecimal("retenido")));
						increimporte = perceptorBean.getValorAsBigDecimal("importe").subtract(perceptorBean.getValorAsBigDecimal("importea"));
					}

					// Se debe recalcular toda otra vez
					if ((increimporte.compareTo(increbasemin) > 0) && (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.CERO) > 0)) {
						// A second pass runs when the recomputed importe still exceeds importea by
						// more than increbasemin: the rate is derived once more from importea +
						// increbasemin and truncated.
						perceptorBean.setValor("tiporeg",
								(perceptorBean.getValorAsBigDecimal("importea")
										.add(increbasemin).subtract(perceptorBean.getValorAsBigDecimal("retenido")))
										.divide(retrib.subtract(percibido), 10, BigDecimal.ROUND_HALF_UP).movePointRight(2));
						perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").setScale(2, BigDecimal.ROUND_DOWN));
					}
				}
			}
		}
		increimporte = null;
		increbasemin = null;
		diferencia = null;
		// After a rule has fired, only the contract minimums are reapplied, and importe is rebuilt
		// from the final rate before the closing rounding.
		if (revisar) {
			if (ceumeli) {
				if (situper == 1
						&& contrato == 3
						&& perceptorBean
								.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA) < 0) {
					perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA);
				} else if (situper == 1
						&& contrato == 2
						&& perceptorBean
								.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA) < 0) {
					perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA);
				}
			} else {
				if (situper == 1
						&& contrato == 3
						&& perceptorBean
								.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES) < 0) {
					perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES);
				} else if (situper == 1
						&& contrato == 2
						&& perceptorBean
								.getValorAsBigDecimal("tiporeg").compareTo(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS) < 0) {
					perceptorBean.setValor("tiporeg", PerceptorBeanTipos.TIPO_MINIMO_PEONADAS);
				}
			}
			// calculo del importe
			perceptorBean.setValor("importe",
					(retrib.subtract(percibido))
					.multiply(perceptorBean.getValorAsBigDecimal("tiporeg")).movePointLeft(2)
					.add(perceptorBean.getValorAsBigDecimal("retenido")));
		}
		// Redondea el importe
		perceptorBean.setValor("importe", perceptorBean.getValorAsBigDecimal("importe").setScale(2, BigDecimal.ROUND_HALF_UP));
	}

	/**
	 * Yearly amount: retrib × tipo / 100, rounded half up to cents. For example, retrib 30000 with
	 * tipo 12.34 gives 3702.00.
	 */
	private void importeAnualRetencionesIngresosACuenta(final PerceptorBean perceptorBean) {
		perceptorBean.setValor("importe", perceptorBean.getValorAsBigDecimal("retrib")
				.multiply(perceptorBean.getValorAsBigDecimal("tipo")).movePointLeft(2).setScale(2, BigDecimal.ROUND_HALF_UP));
	}

	/**
	 * tipo is diferenciapositiva as a percentage of retrib, truncated to 2 decimals: 3702.50 /
	 * 30000 = 0.1234166…, which gives 12.34. For exempt earners cuota is zero, so this yields 0
	 * and only the contract minimums can raise it. retrib must be nonzero here.
	 */
	private void tipoDeRetencionAplicable(final PerceptorBean perceptorBean) {
		perceptorBean.setValor("tipo", perceptorBean
				.getValorAsBigDecimal("diferenciapositiva")
				.divide(perceptorBean.getValorAsBigDecimal("retrib"),
						10,
						BigDecimal.ROUND_HALF_UP).movePointRight(2).setScale(2, BigDecimal.ROUND_DOWN));

		// Minimum rates apply only to situper 1 with contrato 3 or 2; max keeps the calculated
		// rate when it is already higher.
		final int situper = ((Integer) perceptorBean.getValor("situper")).intValue();
		final int contrato = ((Integer) perceptorBean.getValor("contrato")).intValue();
		// Se aplican los tipos mínimos
		if (((Boolean) perceptorBean.getValor("ceumeli")).booleanValue()) {
			if (situper == 1
					&& contrato == 3) {
				perceptorBean.setValor("tipo",
						perceptorBean.getValorAsBigDecimal("tipo").max(
								PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA));
			} else if (situper == 1
					&& contrato == 2) {
				perceptorBean.setValor("tipo",
						perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA));
			}
		} else {
			if (situper == 1
					&& contrato == 3) {
				perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES));
			} else if (situper == 1
					&& contrato == 2) {
				perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo").max(PerceptorBeanTipos.TIPO_MINIMO_PEONADAS));
			}
		}

	}

	/**
	 * Loan minoration: 2 percent of retrib when presviv is set and retrib is below 33007.20,
	 * otherwise zero, truncated to cents; retrib 25000 gives 500.00. It is then subtracted from
	 * the quota. For ceumeli, which tipoPrevioRetencion sets, the quota is first reduced to 40
	 * percent.
	 */
	private void aplicacionReduccionPagoPrestamos(final PerceptorBean perceptorBean) {
		if ((perceptorBean.getValorAsBigDecimal("retrib")
				.compareTo(LIMITE_33007_CON_20) < 0) && ((Boolean) perceptorBean.getValor("presviv")).booleanValue()) {
			perceptorBean.setValor("minopago", perceptorBean.getValorAsBigDecimal("retrib").multiply(CERODOS));
		} else {
			perceptorBean.setValor("minopago", PerceptorBeanTipos.CERO);
		}
		perceptorBean.setValor("minopago", perceptorBean.getValorAsBigDecimal("minopago").setScale(2, BigDecimal.ROUND_DOWN));

		// With cuota 2000 and minopago 500, diferenciapositiva is 800 − 500 = 300 for Ceuta or
		// Melilla, and 1500 otherwise.
		if (((Boolean) perceptorBean.getValor("ceumeli")).booleanValue()) {
			// En el caso de contribuyentes que sean residentes en Ceuta o Melilla,
			// la reducción únicamente podrá ser aplicada del 40 por 100 de la
			// cuota resultante, con el límite que corresponda.
			perceptorBean.setValor("diferenciapositiva", perceptorBean.getValorAsBigDecimal("cuota").multiply(BD040)
					.subtract(perceptorBean.getValorAsBigDecimal("minopago")));
		} else {
			perceptorBean.setValor("diferenciapositiva",
					(perceptorBean.getValorAsBigDecimal("cuota").subtract(perceptorBean.getValorAsBigDecimal("minopago"))));
		}
		// A minoration larger than the quota leaves zero, never a negative value.
		if (perceptorBean.getValorAsBigDecimal("diferenciapositiva").compareTo(PerceptorBeanTipos.CERO) < 0) {
			perceptorBean.setValor("diferenciapositiva", PerceptorBeanTipos.CERO);
		}
	}

	/**
	 * Sets ceumeli, which aplicacionReduccionPagoPrestamos, tipoDeRetencionAplicable and
	 * regularizacion read, so this step must run before them.
	 */
	private void tipoPrevioRetencion(final PerceptorBean perceptorBean) {
		// ceumeli is true only when resiceme and renceme are both true.
		perceptorBean.setValor("ceumeli", Boolean.valueOf(((Boolean) perceptorBean.getValor("resiceme")).booleanValue()
				&& ((Boolean) perceptorBean.getValor("renceme")).booleanValue()));
		if (((Boolean) perceptorBean.getValor("ceumeli")).booleanValue()) {
			// Residentes en Ceuta o Melilla: mitad de la cuota
			perceptorBean.setValor("cuotacm", perceptorBean.getValorAsBigDecimal("cuota").divide(BD2));
		} else {
			perceptorBean.setValor("cuotacm", PerceptorBeanTipos.CERO);
		}
	}
	
	/**
	 * Decides exemption first. Exempt earners get cuota and tipo zero without running the scale,
	 * so this call does not write cuota1 or cuota2 for them.
	 */
	private void cuotaDeRetencion(final PerceptorBean perceptorBean) {
		// rendimientos sujetos a retención o exentos
		this.rendimientosExentosDeRetencion(perceptorBean);
		
		final boolean exentos = ((Boolean) perceptorBean.getValor("exentos")).booleanValue();
		if (exentos) {
			perceptorBean.setValor("cuota", PerceptorBeanTipos.CERO);
			perceptorBean.setValor("tipo", PerceptorBeanTipos.CERO);
		} else {
			// en otro caso = no exentos
			this.rendimientosSujetosARetencion(perceptorBean);
		}
	}
	
	/**
	 * Computes cuota as the scale applied to the base minus the scale applied to the minimum. For
	 * retrib up to 22000 it then caps the result at 43 percent of the amount by which retrib
	 * exceeds the exemption threshold for the family situation.
	 */
	private void rendimientosSujetosARetencion(final PerceptorBean perceptorBean) {		
		BigDecimal blt1 = PerceptorBeanTipos.CERO;
		BigDecimal blt2 = PerceptorBeanTipos.CERO;
		BigDecimal cuotaBlt1_1 = PerceptorBeanTipos.CERO;
		BigDecimal cuotaBlt1_2 = PerceptorBeanTipos.CERO;
		BigDecimal blt3 = PerceptorBeanTipos.CERO;
		if ((perceptorBean.getValorAsBigDecimal("anualidades").compareTo(PerceptorBeanTipos.CERO) > 0)
				&& (perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("anualidades"))
						.compareTo(PerceptorBeanTipos.CERO) > 0)) {
			// Hay anualidades a favor de los hijos: se aplica la escala sobre dos bases separadas:
			// a) Base Liquidable-Anualidades satisfechas a los hijos por decisión judicial.
			// b) Anualidades satisfechas a los hijos por decisión judicial
			blt1 = (perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("anualidades")));
			// Splitting lowers the quota because each part starts at the bottom bracket. Base
			// 20000 with anualidades 3000 gives escala(17000) = 3457.50 and escala(3000) = 570, so
			// cuota1 is 4027.50 instead of escala(20000) = 4177.50. The split applies only when
			// anualidades is positive and smaller than base.
			blt2 = perceptorBean.getValorAsBigDecimal("anualidades");
			// a) Blt1.
			cuotaBlt1_1 = this.escala(blt1);
			// b)Blt2.
			cuotaBlt1_2 = this.escala(blt2);
			perceptorBean.setValor("cuota1", cuotaBlt1_1.add(cuotaBlt1_2));
		} else {
			// En cualquier otro caso
			perceptorBean.setValor("cuota1", this.escala(perceptorBean.getValorAsBigDecimal("base")));
		}
		// Cuota del mínimo personal y familiar (cuota2)
		if ((perceptorBean.getValorAsBigDecimal("anualidades").compareTo(PerceptorBeanTipos.CERO) > 0)
				&& (perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("anualidades"))
						.compareTo(PerceptorBeanTipos.CERO) > 0)) {
			// Con anualidades a favor de los hijos, el mínimo se incrementa en 1980
			blt3 = perceptorBean.getValorAsBigDecimal("minperfa").add(BD1980);
			// With the split, the minimum fed to the scale grows by 1980, under the same condition
			// used for cuota1.
			perceptorBean.setValor("cuota2", this.escala(blt3));
		} else {
			perceptorBean.setValor("cuota2", this.escala(perceptorBean.getValorAsBigDecimal("minperfa")));
		}
		// cuota is cuota1 − cuota2 floored at zero, so a minimum above the base leaves nothing to
		// withhold.
		if (perceptorBean.getValorAsBigDecimal("cuota1").compareTo(perceptorBean.getValorAsBigDecimal("cuota2")) > 0) {
			perceptorBean.setValor("cuota", perceptorBean.getValorAsBigDecimal("cuota1")
					.subtract(perceptorBean.getValorAsBigDecimal("cuota2")));
		} else {
			perceptorBean.setValor("cuota", PerceptorBeanTipos.CERO);
		}
		// The 43 percent cap. Working income (situper other than 2 and 3) up to 22000 uses fixed
		// thresholds, while pensions and unemployment (situper 2 or 3) add pension and desem to
		// each threshold. Above 22000 no cap applies.
		if ((((Integer) perceptorBean.getValor("situper")).intValue() != 3)
				&& (((Integer) perceptorBean.getValor("situper")).intValue() != 2)
				&& (perceptorBean.getValorAsBigDecimal("retrib").compareTo(LIMITE_22000) <= 0)) {
			// Rendimientos de trabajo distintos de pensiones o prestaciones por desempleo
			Integer situfam = (Integer) perceptorBean.getValor("situfam");
			Integer numdes = (Integer) perceptorBean.getValor("numdes");

			BigDecimal limite = PerceptorBeanTipos.CERO;
			if ((situfam.intValue() == 1)) {
			    // familia monoparental
				if (numdes.intValue() == 1) {
					// For situfam 1 with no descendants, limite stays zero and the cap is skipped,
					// since it applies only when limite is positive.
					limite = (perceptorBean.getValorAsBigDecimal("retrib").subtract(BD15168)).multiply(LIMITE);
				} else if (numdes.intValue() > 1) {
					limite = (perceptorBean.getValorAsBigDecimal("retrib").subtract(BD16730)).multiply(LIMITE);
				}
			} else if ((situfam.intValue() == 2)) {
				if (numdes.intValue() == 0) {
					limite = (perceptorBean.getValorAsBigDecimal("retrib").subtract(BD14641)).multiply(LIMITE);
				} else if (numdes.intValue() == 1) {
					limite = (perceptorBean.getValorAsBigDecimal("retrib").subtract(BD15845)).multiply(LIMITE);
				} else if (numdes.intValue() > 1) {
					limite = (perceptorBean.getValorAsBigDecimal("retrib").subtract(BD17492)).multiply(LIMITE);
				}
			} else if ((situfam.intValue() == 3)) {
				if (numdes.intValue() == 0) {
					limite = (perceptorBean.getValorAsBigDecimal("retrib").subtract(BD12643)).multiply(LIMITE);
				} else if (numdes.intValue() == 1) {
					limite = (perceptorBean.getValorAsBigDecimal("retrib").subtract(BD13455)).multiply(LIMITE);
				} else if (numdes.intValue() > 1) {
					limite = (perceptorBean.getValorAsBigDecimal("retrib").subtract(BD14251)).multiply(LIMITE);
				}
			}

			// The cap only ever lowers cuota and needs a positive limite. A retrib below the
			// threshold gives a negative limite, which is ignored.
			if (perceptorBean.getValorAsBigDecimal("cuota").compareTo(limite) > 0
					&& limite.compareTo(PerceptorBeanTipos.CERO) > 0) {
				perceptorBean.setValor("cuota", limite);
			}

		} else if ((((Integer) perceptorBean.getValor("situper")).intValue() == 3
				|| ((Integer) perceptorBean.getValor("situper")).intValue() == 2) && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(LIMITE_22000) <= 0)) {

			// Rendimientos de trabajo correspondientes a pensiones o prestaciones por desempleo y con un importe total anual hasta 22.000 euros
			Integer situfam = (Integer) perceptorBean.getValor("situfam");
			Integer numdes = (Integer) perceptorBean.getValor("numdes");
			BigDecimal pension = perceptorBean.getValorAsBigDecimal("pension");
			BigDecimal desem = perceptorBean.getValorAsBigDecimal("desem");
			BigDecimal limite = PerceptorBeanTipos.CERO;
			if ((situfam.intValue() == 1)) {
			    // familia monoparental
				if (numdes.intValue() == 1) {
					// For situper 2, pension is 600 and desem 0, so the threshold here becomes
					// 15106.50 + 600 = 15706.50.
					limite = (perceptorBean.getValorAsBigDecimal("retrib").subtract(BD1510650.add(pension).add(desem))).multiply(LIMITE);
				} else if (numdes.intValue() > 1) {
					limite = (perceptorBean.getValorAsBigDecimal("retrib").subtract(BD1645150.add(pension).add(desem))).multiply(LIMITE);
				}
			} else if ((situfam.intValue() == 2)) {
				if (numdes.intValue() == 0) {
					limite = (perceptorBean.getValorAsBigDecimal("retrib").subtract(BD14576.add(pension).add(desem))).multiply(LIMITE);
				} else if (numdes.intValue() == 1) {
					limite = (perceptorBean.getValorAsBigDecimal("retrib").subtract(BD15733.add(pension).add(desem))).multiply(LIMITE);
				} else if (numdes.intValue() > 1) {
					limite = (perceptorBean.getValorAsBigDecimal("retrib").subtract(BD17386.add(pension).add(desem))).multiply(LIMITE);
				}
			} else if ((situfam.intValue() == 3)) {
				if (numdes.intValue() == 0) {
					limite = (perceptorBean.getValorAsBigDecimal("retrib").subtract(BD13000.add(pension).add(desem))).multiply(LIMITE);
				} else if (numdes.intValue() == 1) {
					limite = (perceptorBean.getValorAsBigDecimal("retrib").subtract(BD1356150.add(pension).add(desem))).multiply(LIMITE);
				} else if (numdes.intValue() > 1) {
					limite = (perceptorBean.getValorAsBigDecimal("retrib").subtract(BD14184.add(pension).add(desem))).multiply(LIMITE);
				}
			}
			if (perceptorBean.getValorAsBigDecimal("cuota").compareTo(limite) > 0
					&& limite.compareTo(PerceptorBeanTipos.CERO) > 0) {
				perceptorBean.setValor("cuota", limite);
			}
		}
		
		blt1 = null;
		blt2 = null;
		cuotaBlt1_1 = null;
		cuotaBlt1_2 = null;
		blt3 = null;
	}

	/**
	 * Progressive scale with no rounding: the part of blt above each bound is taxed at that
	 * bracket's rate, on top of the amount accumulated below the bound. blt 30000 gives 4225.50 +
	 * 9800 × 0.30 = 7165.50, and blt 0 gives 0.
	 */
	private BigDecimal escala(final BigDecimal blt) {
		BigDecimal cuota;
		if ((blt.compareTo(BD12450)) < 0) {
			cuota = (blt.multiply(BD019));
		} else if ((blt.compareTo(BD20200)) < 0) {
			cuota = (BD236550.add((blt.subtract(BD12450)).multiply(BD024)));
		} else if ((blt.compareTo(BD35200)) < 0) {
			cuota = (BD42255.add((blt.subtract(BD20200)).multiply(BD030)));
		} else if ((blt.compareTo(BD60000)) < 0) {
			cuota = (BD872550.add((blt.subtract(BD35200)).multiply(BD037)));
		} else {
			// From 60000 upward, the 0.45 rate has no upper bound.
			cuota = (BD1790150.add((blt.subtract(BD60000)).multiply(BD045)));
		}
		return cuota;
	}
	
	/**
	 * Sets exentos true when retrib is at or below the exemption threshold for the situfam and
	 * numdes pair. Working income and pensions or unemployment use separate tables, and the latter
	 * are raised by pension + desem. It starts from false, so a result from an earlier call does
	 * not persist.
	 */
	private void rendimientosExentosDeRetencion(final PerceptorBean perceptorBean) {
		// No obligados a practicar retención ni a ingreso a cuenta
		perceptorBean.setValor("exentos", Boolean.valueOf(false));
		// The outer test retrib ≤ 17492 uses the largest working-income threshold as a quick exit
		// before the per-case tests. In both tables, situfam 1 with numdes 0 is never exempt.
		if ((((Integer) perceptorBean.getValor("situper")).intValue() != 3)
				&& (((Integer) perceptorBean.getValor("situper")).intValue() != 2)) {
			// Rendimientos de trabajo distintos de pensiones o prestaciones por desempleo
			if ((perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD17492) <= 0)) {
				Integer situfam = (Integer) perceptorBean.getValor("situfam");
				Integer numdes = (Integer) perceptorBean.getValor("numdes");

				if ((situfam.intValue() == 1)) {
				    // familia monoparental
					if (numdes.intValue() == 1 && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD15168) <= 0)) {
						perceptorBean.setValor("exentos", Boolean.valueOf(true));
					} else if (numdes.intValue() > 1 && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD16730) <= 0)) {
						perceptorBean.setValor("exentos", Boolean.valueOf(true));
					}
				} else if ((situfam.intValue() == 2)) {
					if (numdes.intValue() == 0 && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD14641) <= 0)) {
						perceptorBean.setValor("exentos", Boolean.valueOf(true));
					} else if (numdes.intValue() == 1 && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD15845) <= 0)) {
						perceptorBean.setValor("exentos", Boolean.valueOf(true));
					} else if (numdes.intValue() > 1 && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD17492) <= 0)) {
						perceptorBean.setValor("exentos", Boolean.valueOf(true));
					}
				} else if ((situfam.intValue() == 3)) {
					if (numdes.intValue() == 0 && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD12643) <= 0)) {
						perceptorBean.setValor("exentos", Boolean.valueOf(true));
					} else if (numdes.intValue() == 1 && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD13455) <= 0)) {
						perceptorBean.setValor("exentos", Boolean.valueOf(true));
					} else if (numdes.intValue() > 1 && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD14251) <= 0)) {
						perceptorBean.setValor("exentos", Boolean.valueOf(true));
					}
				}
			}
		} else if ((((Integer) perceptorBean.getValor("situper")).intValue() == 3)
				|| (((Integer) perceptorBean.getValor("situper")).intValue() == 2)) {
			// Rendimientos de trabajo correspondientes a pensiones o prestaciones por desempleo
			BigDecimal pension = perceptorBean.getValorAsBigDecimal("pension");
			BigDecimal desem = perceptorBean.getValorAsBigDecimal("desem");

			// Likewise, 17386 plus pension and desem is the largest pension threshold. With
			// situfam 3, no descendants, situper 2 and pension 600, a retrib up to 13600 is
			// exempt.
			if (perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD17386.add(pension).add(desem)) <= 0) {

				Integer situfam = (Integer) perceptorBean.getValor("situfam");
				Integer numdes = (Integer) perceptorBean.getValor("numdes");
				if ((situfam.intValue() == 1)) {
				    // familia monoparental
					if (numdes.intValue() == 1 && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD1510650.add(pension).add(desem)) <= 0)) {
						perceptorBean.setValor("exentos", Boolean.valueOf(true));
					} else if (numdes.intValue() > 1 && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD1645150.add(pension).add(desem)) <= 0)) {
						perceptorBean.setValor("exentos", Boolean.valueOf(true));
					}

				} else if ((situfam.intValue() == 2)) {
					if (numdes.intValue() == 0 && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD14576.add(pension).add(desem)) <= 0)) {
						perceptorBean.setValor("exentos", Boolean.valueOf(true));
					} else if (numdes.intValue() == 1 && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD15733.add(pension).add(desem)) <= 0)) {
						perceptorBean.setValor("exentos", Boolean.valueOf(true));
					} else if (numdes.intValue() > 1 && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD17386.add(pension).add(desem)) <= 0)) {
						perceptorBean.setValor("exentos", Boolean.valueOf(true));
					}
				} else if ((situfam.intValue() == 3)) {
					if (numdes.intValue() == 0 && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD13000.add(pension).add(desem)) <= 0)) {
						perceptorBean.setValor("exentos", Boolean.valueOf(true));
					} else if (numdes.intValue() == 1 && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD1356150.add(pension).add(desem)) <= 0)) {
						perceptorBean.setValor("exentos", Boolean.valueOf(true));
					} else if (numdes.intValue() > 1 && (perceptorBean.getValorAsBigDecimal("retrib").compareTo(BD14184.add(pension).add(desem)) <= 0)) {
						perceptorBean.setValor("exentos", Boolean.valueOf(true));
					}
				}
			}
		}
	}

	/**
	 * redu sums the reductions set earlier plus conyuge, and base is rntredu − redu floored at
	 * zero. For example, rntredu 12000 with pension 600 and hijos 600 gives base 10800.
	 */
	private void baseParaCalcularElTipoDeretencion(final PerceptorBean perceptorBean) {
		// TOTAL DE LAS REDUCCIONES
		perceptorBean.setValor("redu", perceptorBean.getValorAsBigDecimal("pension")
				.add(perceptorBean.getValorAsBigDecimal("hijos")).add(perceptorBean.getValorAsBigDecimal("desem")).add(perceptorBean.getValorAsBigDecimal("conyuge")));
		if ((perceptorBean.getValorAsBigDecimal("rntredu")
				.compareTo(perceptorBean.getValorAsBigDecimal("redu")) > 0)) {
			perceptorBean.setValor("base", perceptorBean.getValorAsBigDecimal("rntredu").subtract(perceptorBean.getValorAsBigDecimal("redu")));
		} else {
			perceptorBean.setValor("base", PerceptorBeanTipos.CERO);
		}
	}

	/**
	 * minperfa is the sum of the earner's minimum, the descendant and ascendant minimums and the
	 * disability amounts. Each helper writes its part before the sum reads it.
	 */
	private void minimoPersonalYFamiliar(final PerceptorBean perceptorBean) {
		this.minimoDelContribuyente(perceptorBean);
		this.minimoPorDescendientesMenor25AniosODiscapacitados(perceptorBean);
		this.minimoPorAscendientesMayor65AniosODiscapacitados(perceptorBean);
		this.minimoPorDiscapacidad(perceptorBean);
		perceptorBean.setValor("minperfa", perceptorBean.getValorAsBigDecimal("mincon")
				.add(perceptorBean.getValorAsBigDecimal("mindes"))
				.add(perceptorBean.getValorAsBigDecimal("minas"))
				.add(perceptorBean.getValorAsBigDecimal("mindis")));
	}

	/**
	 * mindis adds the earner's own disability amounts to those of descendants and ascendants.
	 */
	private void minimoPorDiscapacidad(final PerceptorBean perceptorBean) {
		this.minimoPorDiscapacidadDelContribuyente(perceptorBean);
		this.minimoPordiscapacidadDeDescendientesYAscendientes(perceptorBean);
		perceptorBean.setValor("mindis", perceptorBean.getValorAsBigDecimal("mindisc")
				.add(perceptorBean.getValorAsBigDecimal("mdisdeas")));
	}

	/**
	 * Disability amounts for dependants: 3000 or 9000 per descendant, weighted by UNO or UNMEDIO,
	 * and per ascendant, divided by convivencia. On the same weights, 3000 of assistance is added
	 * for disability 2, or for disability 1 with reduced mobility.
	 */
	@SuppressWarnings("unchecked")
	private void minimoPordiscapacidadDeDescendientesYAscendientes(final PerceptorBean perceptorBean) {

		List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");

		// Only the size of the original list is used here. The descendants themselves are read by
		// index from the ordered copy, which holds the same number of entries.
		final int tamDesc = descendientes.size();
		descendientes = null;

		BigDecimal disDes = PerceptorBeanTipos.CERO;
		BigDecimal asisDesc = PerceptorBeanTipos.CERO;
		DescendienteBean d;
		int disca;
		BigDecimal porEntero;
		for (int i = 0; i < tamDesc; i++) {
			d = (DescendienteBean) perceptorBean.getValor(DESCENDIENTES_ORDENADOS, i);
			porEntero = d.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;
			disca = d.getDiscapacidad().intValue();
			if (disca == 1) {
				// tiene una discapacidad mayor o igual al 33% e inferior al 65%
				disDes = disDes.add(BD3000.multiply(porEntero));
			} else if (disca == 2) {
				// Tiene una discapacidad de al menos el 65%
				disDes = disDes.add(BD9000.multiply(porEntero));
			}

			// Assistance comes on top of the disability amount: a descendant with disability 2
			// counted por entero adds 9000 + 3000 = 12000.
			if (disca == 2 || (disca == 1 && d.isMovilidadReducida())) {
				asisDesc = asisDesc.add(BD3000.multiply(porEntero));
			}
			d = null;
			porEntero = null;
		}

		perceptorBean.setValor("disdes", disDes.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("asisdes", asisDesc.setScale(2, BigDecimal.ROUND_HALF_UP));
		disDes = null;
		asisDesc = null;

		List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
		final int tamAsc = ascendientes.size();

		BigDecimal disAsc = PerceptorBeanTipos.CERO;
		BigDecimal asisAsc = PerceptorBeanTipos.CERO;
		AscendienteBean a;
		BigDecimal convivencia;
		for (int i = 0; i < tamAsc; i++) {
			a = ascendientes.get(i);
			// convivencia divides each ascendant's amount, and a value of 0 makes the divide throw
			// ArithmeticException. With convivencia 2 and disability 2, an ascendant adds 4500 +
			// 1500.
			convivencia = new BigDecimal(a.getConvivencia().intValue());
			disca = a.getDiscapacidad().intValue();
			if (disca == 1) {
				// tiene una discapacidad mayor o igual al 33% e inferior al 65%
				disAsc = disAsc.add(BD3000.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			} else if (disca == 2) {
				// Tiene una discapacidad de al menos el 65%
				disAsc = disAsc.add(BD9000.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			}
			if (disca == 2 || (disca == 1 && a.isMovilidadReducida())) {
				asisAsc = asisAsc.add(BD3000.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			}
			a = null;
			convivencia = null;
		}
		
		ascendientes = null;
		// Shares such as 9000 / 7 are summed at 10 decimals and rounded to cents only once, here.
		// mdisdeas then adds the four rounded totals.
		perceptorBean.setValor("disas", disAsc.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("asisas", asisAsc.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("mdisdeas", perceptorBean.getValorAsBigDecimal("disdes")
				.add(perceptorBean.getValorAsBigDecimal("disas")).add(perceptorBean.getValorAsBigDecimal("asisdes"))
				.add(perceptorBean.getValorAsBigDecimal("asisas")));
		disAsc = null;
		asisAsc = null;
	}

	/**
	 * disper is 9000 for discaper 2, 3000 for discaper 1, and 0 otherwise. asisper adds 3000 for
	 * discaper 2, or for discaper 1 with movilper; so discaper 1 with movilper yields mindisc
	 * 6000.
	 */
	private void minimoPorDiscapacidadDelContribuyente(final PerceptorBean perceptorBean) {
		final Integer discaper = (Integer) perceptorBean.getValor("discaper");
		if (discaper.intValue() == 2) {
			// Tiene una discapacidad de al menos el 65%
			perceptorBean.setValor("disper", BD9000);
		} else if (discaper.intValue() == 1) {
			// discapacidad parcial (mayor o igual al 33% e inferior al 65%)
			perceptorBean.setValor("disper", BD3000);
		} else {
			// no tiene discapacidad certificada o esta es inferior al 33%
			perceptorBean.setValor("disper", PerceptorBeanTipos.CERO);
		}

		// Movilidad reducida o necesidad de ayuda de terceros
		if ((discaper.intValue() == 2) || (discaper.intValue() == 1 && ((Boolean) perceptorBean.getValor("movilper")).booleanValue())) {
			// añade 3.000 euros anuales sin que se excluya la anterior cantidad
			// por discapacidad del contribuyente
			perceptorBean.setValor("asisper", BD3000);
		} else {
			perceptorBean.setValor("asisper", PerceptorBeanTipos.CERO);
		}
		perceptorBean.setValor("mindisc", (perceptorBean.getValorAsBigDecimal("disper")).add(perceptorBean.getValorAsBigDecimal("asisper")));
	}

	/**
	 * Every listed ascendant adds 1150, plus another 1400 when older than 74 by 2018 arithmetic,
	 * each divided by convivencia. The age is not checked against 65 here, because validar rejects
	 * young ascendants without a disability. An ascendant born in 1940 with convivencia 2 adds 575
	 * + 700.
	 */
	private void minimoPorAscendientesMayor65AniosODiscapacitados(final PerceptorBean perceptorBean) {
		BigDecimal as65 = PerceptorBeanTipos.CERO;
		BigDecimal as75 = PerceptorBeanTipos.CERO;
		List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
		// A null list counts as empty.
		if (null == ascendientes) {
			ascendientes = new ArrayList<AscendienteBean>();
		}
		final int nD = ascendientes.size();
		AscendienteBean a;
		BigDecimal convivencia;
		int anioAsc;
		int edadAsc;
		for (int i = 0; i < nD; i++) {
			a = ascendientes.get(i);
			convivencia = new BigDecimal(a.getConvivencia().intValue());
			as65 = as65.add(BD1150.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			anioAsc = a.getAnioNacimiento().intValue();
			edadAsc = 2018 - anioAsc;
			if (edadAsc > 74) {
				as75 = as75.add(BD1400.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
			}
			a = null;
			convivencia = null;
		}
		ascendientes = null;
		perceptorBean.setValor("as65", as65.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("as75", as75.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("minas", perceptorBean.getValorAsBigDecimal("as65").add(perceptorBean.getValorAsBigDecimal("as75")));
		as65 = null;
		as75 = null;
	}

	/**
	 * Each descendant, in birth-year order from the oldest, adds 2400, 2700, 4000, or 4500 from
	 * the fourth on, weighted by UNO or UNMEDIO. Being born after 2015, or adopted after 2015 in
	 * or after the birth year, adds 2800 more. Three children born in 2005, 2010 and 2017, all por
	 * entero, give 2400 + 2700 + 4000 + 2800 = 11900.
	 */
	@SuppressWarnings("unchecked")
	private void minimoPorDescendientesMenor25AniosODiscapacitados(final PerceptorBean perceptorBean) {
		List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");
		if (null == descendientes) {
			descendientes = new ArrayList<DescendienteBean>();
		}
		final int tamDesc = descendientes.size();
		descendientes = null;

		BigDecimal mindesg = PerceptorBeanTipos.CERO;
		BigDecimal mindes3 = PerceptorBeanTipos.CERO;
		DescendienteBean d;
		BigDecimal porEntero;
		int anioDesc;
		for (int i = 0; i < tamDesc; i++) {
			// Read from the ordered copy so that position i matches the birth order the amounts
			// depend on.
			d = (DescendienteBean) perceptorBean.getValor(DESCENDIENTES_ORDENADOS, i);
			anioDesc = d.getAnioNacimiento().intValue();
			porEntero = d.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;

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
			}
			final int anioAdop = d.getAnioAdopcion().intValue();
			// An adoption year of 0 never passes the second test, so for a descendant who was not
			// adopted only the birth year counts.
			if (anioDesc > 2015 || (anioAdop >= anioDesc && anioAdop > 2015)) {
				mindes3 = mindes3.add(BD2800.multiply(porEntero));
			}
			d = null;
			porEntero = null;
		}
		perceptorBean.setValor("mindesg", mindesg.setScale(2, BigDecimal.ROUND_HALF_UP));
		perceptorBean.setValor("mindes3", mindes3.setScale(2, BigDecimal.ROUND_HALF_UP));
		mindesg = null;
		mindes3 = null;
		perceptorBean.setValor("mindes", perceptorBean.getValorAsBigDecimal("mindesg").add(perceptorBean.getValorAsBigDecimal("mindes3")));
	}

	/**
	 * The earner's minimum: minper 5550, plus 1150 above age 64 and 1400 above 74, where age is
	 * 2018 minus anoper. The largest possible sum, 5550 + 1150 + 1400 = 8100, equals the cap
	 * below.
	 */
	private void minimoDelContribuyente(final PerceptorBean perceptorBean) {
		perceptorBean.setValor("minper", BD5550);
		final long edad = 2018 - ((Integer) perceptorBean.getValor("anoper")).intValue();
		if (edad > 64) {
			perceptorBean.setValor("per65", BD1150);
		} else {
			perceptorBean.setValor("per65", PerceptorBeanTipos.CERO);
		}
		if (edad > 74) {
			perceptorBean.setValor("per75", BD1400);
		} else {
			perceptorBean.setValor("per75", PerceptorBeanTipos.CERO);
		}
		perceptorBean.setValor("mincon", perceptorBean.getValorAsBigDecimal("minper").add(perceptorBean.getValorAsBigDecimal("per65")).add(perceptorBean.getValorAsBigDecimal("per75")));
		if (perceptorBean.getValorAsBigDecimal("mincon").compareTo(BD8100) > 0) {
			// Si la suma de las cantidades inicialmente calculadas por el deducible personal
			// y el relativo a la edad supera 8100 euros, su importe total será de 8100 euros
			perceptorBean.setValor("mincon", BD8100);
		}
	}
	
	/**
	 * desem is 1200 only for situper 3. It feeds redu as well as the pension exemption and cap
	 * thresholds.
	 */
	private void reduccionPorSerDesempleado(final PerceptorBean perceptorBean) {
		if (((Integer) perceptorBean.getValor("situper")).intValue() == 3) {
			perceptorBean.setValor("desem", BD1200);
		} else {
			perceptorBean.setValor("desem", PerceptorBeanTipos.CERO);
		}
	}
	
	/**
	 * hijos is 600 when numdes, set by validar, is above 2.
	 */
	private void reduccionMasDe2Descendientes(final PerceptorBean perceptorBean) {
		// cuando el contribuyente tenga más de 2 descendientes, 600
		if ((((Integer) perceptorBean.getValor("numdes")).intValue() > 2)) {
			perceptorBean.setValor("hijos", BD600);
		} else {
			perceptorBean.setValor("hijos", PerceptorBeanTipos.CERO);
		}
	}
	
	/**
	 * pension is 600 only for situper 2. Like desem, it lowers the base and raises the pension
	 * thresholds.
	 */
	private void reduccionPensionistaDeLaSSOClasesPasivas(final PerceptorBean perceptorBean) {
		if (((Integer) perceptorBean.getValor("situper")).intValue() == 2) {
			perceptorBean.setValor("pension", BD600);
		} else {
			perceptorBean.setValor("pension", PerceptorBeanTipos.CERO);
		}
	}

	/**
	 * Deductible expenses are cotizaciones plus otrosgastos. otrosgastos is 2000, plus 2000 with
	 * movil, plus a disability increase for situper 1; it is limited to retrib − cotizaciones and
	 * is zero when that difference is negative.
	 */
	private void calculosGastosDeducibles(final PerceptorBean perceptorBean) {
		// 2.000 euros anuales como compensación a los gastos generales
		perceptorBean.setValor("gastosgen", BD2000);

		if (((Boolean) perceptorBean.getValor("movil")).booleanValue()) {
			// Gastos adicionales de 2.000 euros por traslado de la residencia habitual
			perceptorBean.setValor("incregasmovil", BD2000);
		} else {
			perceptorBean.setValor("incregasmovil", PerceptorBeanTipos.CERO);
		}
		// The disability increase applies only to situper 1: 7750 for discaper 2 or for discaper 1
		// with movilper, and 3500 for discaper 1 alone.
		if (((Integer) perceptorBean.getValor("situper")).intValue() == 1) {
			int discaper = ((Integer) perceptorBean.getValor("discaper")).intValue();

			if (discaper != 2) {
				if (discaper == 1 && ((Boolean) perceptorBean.getValor("movilper")).booleanValue()) {
					// 7.750 euros de oficio.
					perceptorBean.setValor("incregasdistra", BD7750);
				} else if (discaper == 1) {
					// 3.500 euros || Tiene una discapacidad mayor o igual al 33% e inferior al 65%
					perceptorBean.setValor("incregasdistra", BD3500);
				} else {
					// no tiene discapacidad certificada o esta es inferior al 33%
					perceptorBean.setValor("incregasdistra", PerceptorBeanTipos.CERO);
				}
			} else {
				// Tiene una discapacidad de al menos el 65%
				perceptorBean.setValor("incregasdistra", BD7750);
			}
		} else {
			perceptorBean.setValor("incregasdistra", PerceptorBeanTipos.CERO);
		}

		perceptorBean.setValor("otrosgastos", perceptorBean.getValorAsBigDecimal("gastosgen").add(perceptorBean.getValorAsBigDecimal("incregasmovil")).add(perceptorBean.getValorAsBigDecimal("incregasdistra")));
		// Example: retrib 5000 and cotizaciones 4000 leave 1000, so otrosgastos of 2000 is cut to
		// 1000 and gastos is 5000.
		BigDecimal valor = perceptorBean.getValorAsBigDecimal("retrib").subtract(perceptorBean.getValorAsBigDecimal("cotizaciones"));  // retribuciones netas cotización
		if (valor.compareTo(PerceptorBeanTipos.CERO) < 0) {
			// la suma de las retribuciones dinerarias no excede del importe total de las cotizaciones
			// el importe de los gastos deducibles, en ningún caso, podrá exceder del referido importe
			perceptorBean.setValor("otrosgastos", PerceptorBeanTipos.CERO);
		} else if (perceptorBean.getValorAsBigDecimal("otrosgastos").compareTo(valor) > 0) {
			perceptorBean.setValor("otrosgastos", valor);
		}
		perceptorBean.setValor("gastos", perceptorBean.getValorAsBigDecimal("cotizaciones").add(perceptorBean.getValorAsBigDecimal("otrosgastos")));
	}

	/**
	 * rnt is retrib minus both irregular amounts and cotizaciones, floored at zero. otrosgastos is
	 * taken off later, in rendimientoNetoReducido.
	 */
	private void rendimientoNetoTrabajo(final PerceptorBean perceptorBean) {
		perceptorBean.setValor("rnt", PerceptorBeanTipos.CERO.max(perceptorBean
				.getValorAsBigDecimal("retrib").subtract(perceptorBean.getValorAsBigDecimal("irregular1")).subtract(perceptorBean.getValorAsBigDecimal("irregular2")).subtract(perceptorBean.getValorAsBigDecimal("cotizaciones"))));
	}

	private void reduccionPorObtencionDeRendimientosDelTrabajo(final PerceptorBean perceptorBean) {
		this.reduccionDeCaracterGeneral(perceptorBean);
	}

	/**
	 * red20 is piecewise in rnt and continuous at each bound: 4632.50 up to 11250, 3554.30 at
	 * 13115, 1781.25 at 14450, and 0 from 16825 on. Each amount is rounded half up to cents.
	 */
	private void reduccionDeCaracterGeneral(final PerceptorBean perceptorBean) {
		if (perceptorBean.getValorAsBigDecimal("rnt").compareTo(BD11250) <= 0) {
			// Constant part: 3700 + 0.5 × (5565 − 3700) = 4632.50.
			BigDecimal valor = BD3700.add(BD05.multiply(BD5565.subtract(BD3700)));
			perceptorBean.setValor("red20", valor.setScale(2, BigDecimal.ROUND_HALF_UP));
		} else if (perceptorBean.getValorAsBigDecimal("rnt").compareTo(BD13115) <= 0) {
			// Between 11250 and 13115: resta2 = 3700 − 1.15625 × (rnt − 11250), then red20 =
			// resta2 + half of (5565 − resta2). For rnt 12000, resta2 is 2832.8125 and red20 is
			// 4198.91.
			BigDecimal resta = perceptorBean.getValorAsBigDecimal("rnt").subtract(BD11250);
			BigDecimal multiplicación = BD115625.multiply(resta);
			BigDecimal resta2 = BD3700.subtract(multiplicación);
			BigDecimal resta3 = BD5565.subtract(resta2);
			BigDecimal multiplicación2 = BD05.multiply(resta3);
			BigDecimal red20 = resta2.add(multiplicación2);
			perceptorBean.setValor("red20", new BigDecimal(red20.setScale(2, BigDecimal.ROUND_HALF_UP).toString()));
			red20 = null;
		} else if (perceptorBean.getValorAsBigDecimal("rnt").compareTo(BD14450) <= 0) {
			// Between 13115 and 14450 the upper term also falls: red20 = resta2 + half of (5565 −
			// 1.5 × (rnt − 13115) − resta2).
			BigDecimal resta = perceptorBean.getValorAsBigDecimal("rnt").subtract(BD11250);
			BigDecimal multiplicación = BD115625.multiply(resta);
			BigDecimal resta2 = BD3700.subtract(multiplicación);
			BigDecimal resta3 = perceptorBean.getValorAsBigDecimal("rnt").subtract(BD13115);
			BigDecimal multiplicación2 = BD15.multiply(resta3);
			BigDecimal resta4 = BD5565.subtract(multiplicación2);
			BigDecimal resta5 = resta4.subtract(resta2);
			BigDecimal multiplicación3 = BD05.multiply(resta5);
			BigDecimal red20 = resta2.add(multiplicación3);
			perceptorBean.setValor("red20", new BigDecimal(red20.setScale(2, BigDecimal.ROUND_HALF_UP).toString()));
		} else if (perceptorBean.getValorAsBigDecimal("rnt").compareTo(BD16825) <= 0) {
			// Between 14450 and 16825 only the falling upper term is left: half of (5565 − 1.5 ×
			// (rnt − 13115)). For rnt 16000 that is half of 1237.50, which is 618.75.
			BigDecimal resta = perceptorBean.getValorAsBigDecimal("rnt").subtract(BD13115);
			BigDecimal multiplicación = BD15.multiply(resta);
			BigDecimal resta2 = BD5565.subtract(multiplicación);
			BigDecimal red20 = BD05.multiply(resta2);
			perceptorBean.setValor("red20", new BigDecimal(red20.setScale(2, BigDecimal.ROUND_HALF_UP).toString()));
		} else {
			perceptorBean.setValor("red20", PerceptorBeanTipos.CERO);
		}
	}

	/**
	 * rntredu is rnt less otrosgastos and red20, floored at zero. For rnt 10000 with otrosgastos
	 * 2000 and red20 4632.50 it is 3367.50.
	 */
	private void rendimientoNetoReducido(final PerceptorBean perceptorBean) {
		perceptorBean.setValor("rntredu", perceptorBean.getValorAsBigDecimal("rnt").subtract(perceptorBean.getValorAsBigDecimal("otrosgastos")).subtract(perceptorBean.getValorAsBigDecimal("red20")));
		perceptorBean.setValor("rntredu", perceptorBean.getValorAsBigDecimal("rntredu").max(PerceptorBeanTipos.CERO));
	}
	
	@Override
	public PerceptorBean createPerceptorBean() {
		return new PerceptorBeanImpl();
	}

	/**
	 * Read-only view over the bean's error list; any write through it throws
	 * UnsupportedOperationException.
	 */
	@Override
	public List<ErrorValidacionBean> getErrores(final PerceptorBean perceptorBean) {
		return Collections.unmodifiableList(perceptorBean.getErr());
	}

	/**
	 * Counts descendants by age, weighting and disability, labels the first three, and writes all
	 * counts to the bean. It also rebuilds the ordered copy that the minimum methods read later.
	 */
	@SuppressWarnings("unchecked")
	private void calculoYComputoDeDescendientes(PerceptorBean perceptorBean) {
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

		this.ordenarDescendientes(perceptorBean);
		List<DescendienteBean> descendientesOrdenados = (List<DescendienteBean>) perceptorBean.getValor(DESCENDIENTES_ORDENADOS);

		String comhijo1 = "";
		String comhijo2 = "";
		String comhijo3 = "";

		final int nD = descendientesOrdenados.size();

		for (int i = 0; i < nD; i++) {
			DescendienteBean descendiente = descendientesOrdenados.get(i);
			final int anioDesc = descendiente.getAnioNacimiento().intValue();
			final int edadDesc = 2018 - anioDesc;
			final int anioAdop = descendiente.getAnioAdopcion().intValue();
			final BigDecimal porEntero = descendiente.isPorEntero()
					? PerceptorBeanTipos.UNO
					: PerceptorBeanTipos.UNMEDIO;
			final int disca = descendiente.getDiscapacidad().intValue();

			numDesc++;
			// A descendant aged 3 or more with no adoption after 2015 goes to numdes325 only if
			// under 25 or disabled. Younger descendants, and those adopted after 2015, go to
			// numdes3; an adoption year of 0 passes the ≤ 2015 test. Someone aged 30 without a
			// disability is counted in numdes but in neither numdes325 nor numdes3.
			if (edadDesc >= 3 && anioAdop <= 2015) {
				// descendientes de 3 o más años
				if ((edadDesc >= 3 && edadDesc < 25) || (edadDesc >= 25 && disca != 0)) {
					// menores 25 a. o discapacidad
					numDes325++;
					if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
						numDes325En++;
					}
				}

			} else {
				// Menores de 3 años o adoptados después de 2015
				numDes3++;
				if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
					numDes3En++;
				}
			}

			// numDesc is the 1-based position in birth order. The first three descendants get
			// comhijo labels, and the rest are counted in numdesmas3.
			switch (numDesc) {
				case 1:
					comhijo1 = (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0)
							? POR_ENTERO
							: POR_MITAD;
					break;
				case 2:
					comhijo2 = (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0)
							? POR_ENTERO
							: POR_MITAD;
					break;
				case 3:
					comhijo3 = (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0)
							? POR_ENTERO
							: POR_MITAD;
					break;
				default:
					numDesMas3++;
					if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
						numDesMas3En++;
					}

			}

			// Si la discapacidad es 33-65%
			if (disca == 1) {
				// Disability 1 and disability 2 are counted separately. Reduced mobility is
				// counted only with disability 1, and numdes3365en and numdesmoven include only
				// por entero descendants.
				numDes3365++;
				if (descendiente.isMovilidadReducida()) {
					// Movilidad reducida o necesidad de ayuda de terceros
					numDescMov++;
				}
				if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
					numDes3365En++;
					if (descendiente.isMovilidadReducida()) {
						// Movilidad reducida o necesidad de ayuda de terceros
						numDescMovEn++;
					}
				}
				// Si la discapacidad es > 65%
			} else if (disca == 2) {
				numDes65++;
				if (porEntero.compareTo(PerceptorBeanTipos.UNO) == 0) {
					numDes65En++;
				}
			}
			descendiente = null;
		}

		descendientesOrdenados = null;
		// Every count is written, zeros included, so values left from an earlier call are
		// replaced.
		perceptorBean.setValor("numdes", Integer.valueOf(numDesc));
		perceptorBean.setValor("numdes3", Integer.valueOf(numDes3));
		perceptorBean.setValor("numdes325", Integer.valueOf(numDes325));
		perceptorBean.setValor("numdesmas3", Integer.valueOf(numDesMas3));
		perceptorBean.setValor("numdesmas3en", Integer.valueOf(numDesMas3En));
		perceptorBean.setValor("numdes325en", Integer.valueOf(numDes325En));
		perceptorBean.setValor("numdes3en", Integer.valueOf(numDes3En));
		perceptorBean.setValor("numdes3365", Integer.valueOf(numDes3365));
		perceptorBean.setValor("numdes3365en", Integer.valueOf(numDes3365En));
		perceptorBean.setValor("numdesmov", Integer.valueOf(numDescMov));
		perceptorBean.setValor("numdesmoven", Integer.valueOf(numDescMovEn));
		perceptorBean.setValor("numdes65", Integer.valueOf(numDes65));
		perceptorBean.setValor("numdes65en", Integer.valueOf(numDes65En));
		perceptorBean.setValor("comhijo1", comhijo1);
		perceptorBean.setValor("comhijo2", comhijo2);
		perceptorBean.setValor("comhijo3", comhijo3);
	}

	/**
	 * Counts ascendants by age band and disability; each count ending in en includes only
	 * ascendants with convivencia 1.
	 */
	@SuppressWarnings("unchecked")
	private void calculoYComputoDeAscendientes(PerceptorBean perceptorBean) {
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

		final List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");

		final int nD = ascendientes.size();

		for (int i = 0; i < nD; i++) {
			final AscendienteBean ascendiente = ascendientes.get(i);
			final BigDecimal convivencia = new BigDecimal(ascendiente.getConvivencia().intValue());
			final int edadAs = 2018 - ascendiente.getAnioNacimiento().intValue();
			final int disca = ascendiente.getDiscapacidad().intValue();
			numAsc++;
			// The age bands are exclusive: above 74 goes to numas75a, while ages 65 to 74, or any
			// younger ascendant with a disability, go to numas65a.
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
					// Movilidad reducida o necesidad de ayuda de terceros
					numAsMov++;
					if (convivencia.intValue() == 1) {
						numAsMovEn++;
					}
				}
			} else if (disca == 2) {
				numAs65++;
				if (convivencia.intValue() == 1) {
					numAs65En++;
				}
			}
		}

		perceptorBean.setValor("numas", Integer.valueOf(numAsc));
		perceptorBean.setValor("numas65a", Integer.valueOf(numAs65A));
		perceptorBean.setValor("numas65aen", Integer.valueOf(numAs65AEn));
		perceptorBean.setValor("numas75a", Integer.valueOf(numAs75A));
		perceptorBean.setValor("numas75aen", Integer.valueOf(numAs75AEn));
		perceptorBean.setValor("numas3365", Integer.valueOf(numAs3365));
		perceptorBean.setValor("numas3365en", Integer.valueOf(numAs3365En));
		perceptorBean.setValor("numas65", Integer.valueOf(numAs65));
		perceptorBean.setValor("numas65en", Integer.valueOf(numAs65En));
		perceptorBean.setValor("numasmov", Integer.valueOf(numAsMov));
		perceptorBean.setValor("numasmoven", Integer.valueOf(numAsMovEn));
	}

	/**
	 * regularizacion becomes true as soon as any cause from index 1 up is set; index 0 is ignored.
	 * Each entry is read through getValor with an index, which must yield a non-null Boolean.
	 */
	private void setRegularizacion(PerceptorBean perceptorBean) {
		boolean[] causa = (boolean[]) perceptorBean.getValor("causa");
		// Se comprueban los check de las causas de regularización para ver si existe alguna
		boolean regularizacion = false;
		for (int i = 1; i < causa.length; i++) {
			if (((Boolean) perceptorBean.getValor("causa", i)).booleanValue() == true) {
				regularizacion = true;
				break;
			}
		}
		perceptorBean.setValor("regularizacion", Boolean.valueOf(regularizacion));
	}

	/**
	 * True when every character is an uppercase letter or a digit. An empty string also returns
	 * true, which is why the callers test for blank first.
	 */
	private boolean validaNifMayus(final String nif) {
		final int length = nif.length();
		String letra;
		for (int i = 0; i < length; i++) {
			letra = nif.substring(i, i + 1);
			if (VALIDOSNIF.indexOf(letra) == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Calls ValidaNif.validaNombre with the two arguments in the opposite order.
	 */
	private static boolean validaNombrePerceptor(String nombre, int resul) {
		return ValidaNif.validaNombre(resul, nombre);
	}

	/*
	 * Se ordenan los descendientes por año de nacimiento.
	 */
	protected void ordenarDescendientes(PerceptorBean perceptorBean) {
		List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");
		List<DescendienteBean> descendientesOrdenados = (List<DescendienteBean>) perceptorBean.getValor(DESCENDIENTES_ORDENADOS);
	
		// Collections.copy needs a destination at least as long as the source, so the list is
		// first filled with placeholder beans and then overwritten entry by entry. The copy holds
		// the same descendant objects, not clones.
		descendientesOrdenados.clear();
		descendientesOrdenados.addAll(Collections.nCopies(descendientes.size(),
				perceptorBean.createDescendienteBean()));
		Collections.copy(descendientesOrdenados, descendientes);
		
		// Sorted by ascending birth year, so the oldest comes first. The sort is stable, so
		// descendants born in the same year keep their input order.
		Collections.sort(descendientesOrdenados, new Comparator<DescendienteBean>() {
			@Override
			public int compare(final DescendienteBean o1,
					final DescendienteBean o2) {
				return o1.getAnioNacimiento().intValue()
						- o2.getAnioNacimiento().intValue();
			}
		});
		
		perceptorBean.setValor(DESCENDIENTES_ORDENADOS, descendientesOrdenados);
		
		descendientes = null;
		descendientesOrdenados = null;
	}
	
	/**
	 * Returns false as soon as any descendant was born after 2000 or has disability 2; otherwise
	 * true, including when there are no descendants.
	 */
	@Override
	public boolean avisoMonoparental(final PerceptorBean perceptorBean) {
		List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");

		int nD = descendientes.size();
		DescendienteBean d;
		for (int i = 0; i<nD; i++) {
			d = descendientes.get(i);
			final int anioDesc = d.getAnioNacimiento().intValue();
			final int disca = d.getDiscapacidad().intValue();

			if (anioDesc > 2000) {
				return false;
			}
			if (anioDesc <= 2000 && disca == 2) {
				return false;
			}
		}
		d = null;
		descendientes = null;
		
		return true;
	}
	
	/**
	 * Flags a stated prior rate tipoa that differs from retenido / percibido by more than
	 * MARGEN_ERROR_TIPO; causes 9, 10 and 11 are excluded. retenido 1500 over percibido 10000
	 * gives 0.1500, against tipoa 14 read as 0.14, a difference of 0.01. percibido must be
	 * nonzero, which validar requires for regularizations.
	 */
	@Override
	public boolean avisoTipoA(final PerceptorBean perceptorBean) {
		final boolean regularizacion = ((Boolean) perceptorBean.getValor("regularizacion")).booleanValue();

		if (!regularizacion) {
			return false;
		}

		final boolean[] causa = (boolean[]) perceptorBean.getValor("causa");

		if (causa[9] || causa[11] || causa[10]) {
			return false;
		}

		// tipoACalculado = retenido / percibido
		final BigDecimal tipoACalculado = perceptorBean.getValorAsBigDecimal("retenido")
				.divide(perceptorBean.getValorAsBigDecimal("percibido"), 10, BigDecimal.ROUND_HALF_UP).setScale(4, BigDecimal.ROUND_DOWN);
		// porcentajeTipoA = tipoA / 100
		final BigDecimal porcentajeTipoA = perceptorBean.getValorAsBigDecimal("tipoa").divide(BigDecimal.valueOf(100));

		// diferencia = (porcentajeTipoA - tipoACalculado)
		final BigDecimal diferencia = porcentajeTipoA.subtract(tipoACalculado).abs();
		
		// Aviso si la diferencia supera el MARGEN_ERROR_TIPO
		final int resultado = PerceptorBeanTipos.MARGEN_ERROR_TIPO.compareTo(diferencia);

		// A difference equal to the margin does not warn; only a strictly larger one does.
		if (resultado == 0 || resultado > 0) {
			return false;
		}

		return true;

	}
	
	/**
	 * True when a regularization without causes 9, 10 or 11 has basea zero, a value validar does
	 * not reject for those causes.
	 */
	@Override
	public boolean avisosBaseA(final PerceptorBean perceptorBean) {
		final boolean regularizacion = ((Boolean) perceptorBean.getValor("regularizacion")).booleanValue();

		if (!regularizacion) {
			return false;
		}

		final boolean[] causa = (boolean[]) perceptorBean.getValor("causa");

		if (causa[11] || causa[10] || causa[9]) {
			return false;
		}

		if (perceptorBean.getValorAsBigDecimal("basea").compareTo(PerceptorBeanTipos.CERO) != 0) {
			return false;
		}

		return true;
	}

	/**
	 * True only for a cause 11 regularization in which retrib is below percibido.
	 */
	@Override
	public boolean avisosRetribA(final PerceptorBean perceptorBean) {
		final boolean regularizacion = ((Boolean) perceptorBean.getValor("regularizacion")).booleanValue();

		if (!regularizacion) {
			return false;
		}

		if (!((Boolean) perceptorBean.getValor("causa", 11)).booleanValue()) {
			return false;
		}

		if (perceptorBean.getValorAsBigDecimal("retrib").compareTo(perceptorBean.getValorAsBigDecimal("percibido")) < 0) {
			return true;
		}

		return false;
	}
	
	/**
	 * Checks that run after calcular, since they compare its results with the prior figures.
	 * Returns true when the error list is empty.
	 */
	@Override
	public boolean validarPostCalculos(final PerceptorBean perceptorBean) {

		boolean[] causa = (boolean[]) perceptorBean.getValor("causa");

		// 01 and 02 are octal literals equal to 1 and 2. Cause 1 needs the new base to differ from
		// basea, and cause 2 needs minperfa to differ from minperfaa.
		if (causa[01]) {
			// Si la base resultante es igual a la basea
			if (perceptorBean.getValorAsBigDecimal("base").compareTo(perceptorBean.getValorAsBigDecimal("basea")) == 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9083", "De los datos introducidos no se desprende que se hayan producido variaciones en la base para determinar el tipo de retención, lo cual es incompatible con la causa de regularización consignada.", ERR_BASEA, -1));
			}
		}

		if (causa[02]) {
			if (perceptorBean.getValorAsBigDecimal("minperfa").compareTo(perceptorBean.getValorAsBigDecimal("minperfaa")) == 0) {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9084", "De los datos introducidos no se desprende que se hayan producido variaciones en el mínimo personal y familiar para determinar el tipo de retención, lo cual es incompatible con la causa deregularización consignada.", ERR_MINPERFAA, -1));
			}
		}

		boolean regularizacion = ((Boolean) perceptorBean.getValor("regularizacion")).booleanValue();

		if (regularizacion) {
			// minopago goes negative when regularizacion subtracts more than minopagoa, as in its
			// cause 10 branch.
			if (perceptorBean.getValorAsBigDecimal("minopagoa").compareTo(PerceptorBeanTipos.CERO) != 0) {
				if (perceptorBean.getValorAsBigDecimal("minopago").compareTo(PerceptorBeanTipos.CERO) < 0) {
					// usuario ha introducido para minopagoa un importe superior al que es posible aplicar
					perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "R9085", "La cantidad consignada en importe de la minoración por pagos de préstamos para la vivienda determinado antes de la regularización es incorrecta.", ERR_MINOPAGOA, -1));
				}
			}
		}

		return perceptorBean.getErr().isEmpty();
	}

	/**
	 * Reads version.mc from /WEB-INF/modelo.properties on the class's resource path. An
	 * IOException while loading is ignored, and a missing key returns null.
	 */
	@Override
	public String getVersion() {
			Properties prop = new Properties();
			try {
				prop.load(this.getClass().getResourceAsStream("/WEB-INF/modelo.properties"));
			} catch (IOException e) {
				// Nothing to do
			}
			return prop.getProperty("version.mc");
	}

	/**
	 * Builds a bean from JSON with Gson, which fills PerceptorBeanImpl by reflection. Ascendants
	 * and descendants are declared as interfaces, so they need these read-only adapters; Gson
	 * cannot instantiate an interface.
	 */
	@Override
	public PerceptorBean createPerceptorBeanFromJson(String perceptorJson) {

		class AscendienteAdapter extends TypeAdapter<AscendienteBean> {
			@Override
			public AscendienteBean read(JsonReader reader) throws IOException {
				// A JSON null becomes a null list entry. Fields are read by name in any order,
				// unknown names are skipped, and missing fields keep 0 or false.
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

					if ("anioNacimiento".equals(name)) {
						anioNacimiento = reader.nextInt();
					} else if ("convivencia".equals(name)) {
						convivencia = reader.nextInt();
					} else if ("discapacidad".equals(name)) {
						discapacidad = reader.nextInt();
					} else if ("movilidadReducida".equals(name)) {
						movilidadReducida = reader.nextBoolean();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
				return new AscendienteBeanImpl(anioNacimiento, convivencia, discapacidad, movilidadReducida);
			}

			/**
			 * Writing does nothing; these adapters serve only deserialization.
			 */
			@Override
			public void write(JsonWriter out, AscendienteBean value) throws IOException {
				// Sin serialización
			}
		}

		class DescendienteAdapter extends TypeAdapter<DescendienteBean> {
			@Override
			public DescendienteBean read(JsonReader reader) throws IOException {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					return null;
				}

				int anioNacimiento = 0;
				int anioAdopcion = 0;
				// porEntero defaults to false when absent, so such a descendant is weighted
				// UNMEDIO in the minimums.
				boolean porEntero = false;
				int discapacidad = 0;
				boolean movilidadReducida = false;
				reader.beginObject();
				while (reader.hasNext()) {

					String name = reader.nextName();

					if ("anioNacimiento".equals(name)) {
						anioNacimiento = reader.nextInt();
					} else if ("anioAdopcion".equals(name)) {
						anioAdopcion = reader.nextInt();
					} else if ("porEntero".equals(name)) {
						porEntero = reader.nextBoolean();
					} else if ("discapacidad".equals(name)) {
						discapacidad = reader.nextInt();
					} else if ("movilidadReducida".equals(name)) {
						movilidadReducida = reader.nextBoolean();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
				return new DescendienteBeanImpl(anioNacimiento, anioAdopcion, porEntero, discapacidad, movilidadReducida);
			}

			@Override
			public void write(JsonWriter out, DescendienteBean value) throws IOException {
				// Sin serialización
			}
		}

		// Each adapter is registered for its interface type, which is how elements declared as
		// DescendienteBean or AscendienteBean get built.
		Gson gson = new GsonBuilder().registerTypeAdapter(DescendienteBean.class, new DescendienteAdapter())
				.registerTypeAdapter(AscendienteBean.class, new AscendienteAdapter()).create();
		// Counts, the ordered descendant list and regularizacion are not derived here; validar
		// computes them before calcular uses them.
		return gson.fromJson(perceptorJson, PerceptorBeanImpl.class);
	}

}
