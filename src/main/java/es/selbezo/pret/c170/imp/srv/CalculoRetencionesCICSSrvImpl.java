/*
 * Turns a fixed-position 500-byte COMAREA record into a PerceptorBean, runs the retention
 * service's validation and calculation on it, and returns a stream holding the computed type and
 * amount. procesaJDIT drives the flow. leerBeanDeComarea reads the bytes, and registroABean slices
 * fields by column, handing dependants to descendientes and ascencientes. Record-level problems
 * are added to the bean's error list rather than stopping the parse. The service runs only when
 * that list is empty, and nothing is written to the output unless it is still empty afterwards.
 * traza timestamps each step on standard output.
 */
package es.selbezo.pret.c170.imp.srv;

import es.selbezo.adht.util.api.ADHT_UTIL_Factory;
import es.selbezo.adht.util.api.utilidades.DitDataInputStreamBean;
import es.selbezo.adht.util.api.utilidades.DitDataOutputStreamBean;
import es.selbezo.pret.c170.api.PRET_C170_Factory;
import es.selbezo.pret.c170.api.bean.AscendienteBean;
import es.selbezo.pret.c170.api.bean.DescendienteBean;
import es.selbezo.pret.c170.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c170.api.bean.PerceptorBean;
import es.selbezo.pret.c170.api.srv.CalculoRetencionesCICSSrv;
import es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c170.imp.bean.ErrorValidacionBeanImpl;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalculoRetencionesCICSSrvImpl implements CalculoRetencionesCICSSrv {
	/**
	 * Malformed input is not caught here: a non-digit in a numeric column makes Integer.parseInt
	 * or the BigDecimal constructor throw NumberFormatException, which propagates out of this
	 * method.
	 */
	@Override
	public DitDataOutputStreamBean procesaJDIT(DitDataInputStreamBean datos) throws Throwable {
		traza("Leyendo de la COMAREA");
		PerceptorBean perceptorBean = leerBeanDeComarea(datos);
		traza("Bean construido");
		if (perceptorBean.getErrores().size() == 0) {
			CalculoRetencionesSrv srv = PRET_C170_Factory.getCalculoRetencionesSrv();
			traza("Validando bean");
			if (srv.validar(perceptorBean, true)) {
				traza("Calculando resultado");
				srv.calcular(perceptorBean);
			} else {
				traza("Errores de validación en cálculo:\n\t" + perceptorBean.getErrores());
			}

		} else {
			traza("Errores de validación en registro:\n\t" + perceptorBean.getErrores());
		}
		return getComareaSalida(perceptorBean, datos);
	}

	/**
	 * Writes two doubles in order, TIPO then IMPORTE, converted from BigDecimal, so precision can
	 * be lost. The casts require the calculation to have stored both values as BigDecimal. On
	 * IOException the message is only traced, and the stream is returned as it stands.
	 */
	private DitDataOutputStreamBean getComareaSalida(PerceptorBean perceptorBean, DitDataInputStreamBean datos) {
		DitDataOutputStreamBean outputStreamBean = ADHT_UTIL_Factory.getDOSSrv().getDOS();

		if (perceptorBean.getErrores().size() == 0) {
			try {
				outputStreamBean.writeDouble(((BigDecimal) perceptorBean.getValor("TIPO")).doubleValue());
				outputStreamBean.writeDouble(((BigDecimal) perceptorBean.getValor("IMPORTE")).doubleValue());
			} catch (IOException e) {
				traza(e.getMessage());
			}
		}
		return outputStreamBean;
	}

	private PerceptorBean leerBeanDeComarea(DitDataInputStreamBean datos) throws IOException {

		// A single read call fills the 500-byte buffer, and new String decodes it with the
		// platform default charset. The offsets used later reach position 255, so the decoded
		// string must be at least that long or substring throws StringIndexOutOfBoundsException.
		byte[] b = new byte[500];
		datos.read(b);
		String registro = new String(b);
		PerceptorBean perceptorBean = PRET_C170_Factory.getCalculoRetencionesSrv().createPerceptorBean();
		registroABean(perceptorBean, registro);
		return perceptorBean;
	}

	private void registroABean(PerceptorBean perceptorBean, String registro) {
		List<ErrorValidacionBeanImpl> erroresRegistro = new ArrayList<>();

		// Offsets are zero-based with an exclusive end, so the NIF is the nine characters at
		// positions 17 to 25.
		perceptorBean.setValor("NIFPER", registro.substring(17, 26));
		perceptorBean.setValor("ANOPER", registro.substring(152, 156));

		String ceutaMelilla = registro.substring(151, 152);
		if ("1".equals(ceutaMelilla)) {
			perceptorBean.setValor("RESICEME", true);
			perceptorBean.setValor("RENCEME", true);
		}

		// A value other than 1, 2 or 3, including 0, leaves DISCAPER unset. Case 2 stores the same
		// level as case 1 and adds MOVILPER.
		int discapacidad = Integer.parseInt(registro.substring(166, 167));
		switch (discapacidad) {
		case 1:
			perceptorBean.setValor("DISCAPER", 1);
			break;
		case 2:
			perceptorBean.setValor("DISCAPER", 1);
			perceptorBean.setValor("MOVILPER", true);
			break;
		case 3:
			perceptorBean.setValor("DISCAPER", 2);
			break;

		default:
			break;
		}

		String situacionFamiliar = registro.substring(156, 157);
		perceptorBean.setValor("SITUFAM", situacionFamiliar);
		if ("2".equals(situacionFamiliar)) {
			perceptorBean.setValor("NIFCON", registro.substring(157, 166));
		}

		// The check accepts exactly one of A, B or C. Parsing continues after any error, so one
		// record can collect several errors, for example E1901 together with E1904.
		String clave = registro.substring(77, 78);
		if (!"ABC".contains(clave)) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "E1901",
					"Clave de percepción no admitida", "", -1));
		} else if ("A".equals(clave)) {
			perceptorBean.setValor("SITUPER", 1);
			perceptorBean.setValor("CONTRATO", Integer.parseInt(registro.substring(167, 168)));
			String movilidadGeografica = registro.substring(169, 170);
			if ("1".equals(movilidadGeografica)) {
				perceptorBean.setValor("MOVIL", true);
			}
		} else if ("B".equals(clave)) {
			String subclave = registro.substring(78, 80);
			if ("01".equals(subclave)) {
				perceptorBean.setValor("SITUPER", 2);
			} else if ("02".equals(subclave)) {
				perceptorBean.setValor("SITUPER", 4);
			} else {
				perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR,
						"E1902", "Subclave de percepción no admitida", "", -1));
			}
		} else {
			perceptorBean.setValor("SITUPER", 3);
		}

		// A value of N in either single-character flag, at position 80 or at position 107, adds
		// E1903.
		if ("N".equals(registro.substring(80, 81)) || "N".equals(registro.substring(107, 108))) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "E1903",
					"No se admiten reembolsos", "", -1));
		}
		if (Integer.parseInt(registro.substring(147, 151)) != 0) {
			perceptorBean.addError(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "E1904",
					"No se admiten atrasos", "", -1));
		} else {
			// RETRIB is set only when the four-digit field at 147 is zero. It adds two 13-digit
			// fields and then moves the point two places left: "0000000123456" plus
			// "0000000001000" gives 124456, stored as 1244.56.
			BigDecimal retrib = new BigDecimal(registro.substring(81, 94)).add(new BigDecimal(registro.substring(108, 121)))
					.movePointLeft(2);
			perceptorBean.setValor("RETRIB", retrib);
		}
		// The four 13-digit amounts lie back to back from 170 to 222 and also carry two implied
		// decimals. They are stored even when earlier errors were recorded.
		BigDecimal irregular1 = new BigDecimal(registro.substring(170, 183)).movePointLeft(2);
		perceptorBean.setValor("IRREGULAR1", irregular1);
		BigDecimal cotizaciones = new BigDecimal(registro.substring(183, 196)).movePointLeft(2);
		perceptorBean.setValor("COTIZACIONES", cotizaciones);
		BigDecimal pension = new BigDecimal(registro.substring(196, 209)).movePointLeft(2);
		perceptorBean.setValor("PENSION", pension);
		BigDecimal anualidades = new BigDecimal(registro.substring(209, 222)).movePointLeft(2);
		perceptorBean.setValor("ANUALIDADES", anualidades);

		if ("1".equals(registro.substring(254, 255))) {
			perceptorBean.setValor("PRESVIV", true);
		}
		descendientes(perceptorBean, registro);
		ascencientes(perceptorBean, registro);

		if (erroresRegistro.size() > 0) {
			for (ErrorValidacionBeanImpl errorValidacionBean : erroresRegistro) {
				perceptorBean.addError(errorValidacionBean);
			}
			return;
		}

	}

	private void descendientes(PerceptorBean perceptorBean, String registro) {
		// The under-3 count is one digit at 222, and the other count is two digits at 224 and 225.
		// The list holds all of the "resto" descendants first, so indexes 0 up to resto-1 have
		// year 2000 and the later indexes have 2017.
		int numDescendietesMenor3 = Integer.parseInt(registro.substring(222, 223));
		int numDescendientesResto = Integer.parseInt(registro.substring(224, 226));
		if ((numDescendietesMenor3 + numDescendientesResto) == 0) {
			return;
		}

		List<DescendienteBean> descendientes = new ArrayList<>();

		// El año de nacimiento solo distingue el tramo de edad: 2000 (resto) y 2017 (menores de 3 años)
		for (int i = 0; i < numDescendientesResto; ++i) {
			DescendienteBean bean = perceptorBean.createDescendienteBean();
			bean.setAnioNacimiento(2000);
			descendientes.add(bean);
		}
		for (int i = 0; i < numDescendietesMenor3; ++i) {
			DescendienteBean bean = perceptorBean.createDescendienteBean();
			bean.setAnioNacimiento(2017);
			descendientes.add(bean);
		}
		// The per-entero counts are read from 226 to 227 for resto and from 223 for under 3. Only
		// the first three descendants have their own flags, at 250, 251 and 252. Each flagged
		// descendant uses up one unit of its band's count.
		int numRestoPorEntero = Integer.parseInt(registro.substring(226, 228));
		int numMenor3PorEntero = Integer.parseInt(registro.substring(223, 224));
		boolean PorEnteroHijo1 = "1".equals(registro.substring(250, 251));
		descendientes.get(0).setPorEntero(PorEnteroHijo1);
		if (PorEnteroHijo1) {
			if (descendientes.get(0).getAnioNacimiento().intValue() == 2000) {
				numRestoPorEntero--;
			} else {
				numMenor3PorEntero--;
			}
		}
		if (descendientes.size() > 1) {
			boolean PorEnteroHijo2 = "1".equals(registro.substring(251, 252));
			descendientes.get(1).setPorEntero(PorEnteroHijo2);
			if (PorEnteroHijo2) {
				if (descendientes.get(1).getAnioNacimiento().intValue() == 2000) {
					numRestoPorEntero--;
				} else {
					numMenor3PorEntero--;
				}
			}

		}
		if (descendientes.size() > 2) {
			boolean PorEnteroHijo3 = "1".equals(registro.substring(252, 253));
			descendientes.get(2).setPorEntero(PorEnteroHijo3);
			if (PorEnteroHijo3) {
				if (descendientes.get(2).getAnioNacimiento().intValue() == 2000) {
					numRestoPorEntero--;
				} else {
					numMenor3PorEntero--;
				}
			}

		}
		// What remains of the counts goes out in list order from index 3. With 4 resto, a resto
		// per-entero count of 3 and flags 1, 0, 1, the count drops to 1 and index 3 is marked. The
		// loop stops as soon as both counts reach 0.
		for (int i = 3; i < (numDescendientesResto + numDescendietesMenor3)
				&& (numMenor3PorEntero > 0 || numRestoPorEntero > 0); ++i) {
			DescendienteBean bean = descendientes.get(i);
			if (bean.getAnioNacimiento().intValue() == 2000) {
				if (numRestoPorEntero > 0) {
					bean.setPorEntero(true);
					numRestoPorEntero--;
				}
			} else if (numMenor3PorEntero > 0) {
				bean.setPorEntero(true);
				numMenor3PorEntero--;
			}
		}
		// Each count goes first to per-entero descendants, which also reduces the total, and the
		// remainder goes to the others, scanning from index 0 each time. For example, a total of 2
		// with 1 per entero marks the first per-entero bean and then the first bean that is not
		// per entero. get(i) has no bound check, so a count larger than the number of matching
		// descendants throws IndexOutOfBoundsException.
		int total3365 = Integer.parseInt(registro.substring(228, 230));
		int total3365Porentero = Integer.parseInt(registro.substring(230, 232));
		for (int i = 0; total3365Porentero > 0; ++i) {
			DescendienteBean bean = descendientes.get(i);
			if (bean.isPorEntero()) {
				bean.setDiscapacidad(1);
				total3365Porentero--;
				total3365--;
			}
		}
		for (int i = 0; total3365 > 0; ++i) {
			DescendienteBean bean = descendientes.get(i);
			if (!bean.isPorEntero()) {
				bean.setDiscapacidad(1);
				total3365--;
			}
		}

		// Reduced mobility goes only to descendants already at discapacidad 1, so this block must
		// run after the 33% block.
		int totalMovilidad = Integer.parseInt(registro.substring(232, 234));
		int totalMovilidadPorentero = Integer.parseInt(registro.substring(234, 236));
		for (int i = 0; totalMovilidadPorentero > 0; ++i) {
			DescendienteBean bean = descendientes.get(i);
			if (bean.isPorEntero()) {
				if (bean.getDiscapacidad().intValue() == 1) {
					bean.setMovilidadReducida(true);
					totalMovilidadPorentero--;
					totalMovilidad--;
				}
			}
		}
		for (int i = 0; totalMovilidad > 0; ++i) {
			DescendienteBean bean = descendientes.get(i);
			if (!bean.isPorEntero()) {
				if (bean.getDiscapacidad().intValue() == 1) {
					bean.setMovilidadReducida(true);
					totalMovilidad--;
				}
			}
		}
		// The 65% level is set only on descendants still at discapacidad 0, so one marked by the
		// 33% block is never raised to 2. Moving this block earlier would change which descendants
		// the mobility step finds at 1.
		int total65 = Integer.parseInt(registro.substring(236, 238));
		int total65Porentero = Integer.parseInt(registro.substring(238, 240));
		for (int i = 0; total65Porentero > 0; ++i) {
			DescendienteBean bean = descendientes.get(i);
			if (bean.isPorEntero()) {
				if (bean.getDiscapacidad().intValue() == 0) {
					bean.setDiscapacidad(2);
					total65Porentero--;
					total65--;
				}
			}
		}
		for (int i = 0; total65 > 0; ++i) {
			DescendienteBean bean = descendientes.get(i);
			if (!bean.isPorEntero()) {
				if (bean.getDiscapacidad().intValue() == 0) {
					bean.setDiscapacidad(2);
					total65--;
				}
			}
		}
		perceptorBean.setValor("descendientes", descendientes);
	}

	private void ascencientes(PerceptorBean perceptorBean, String registro) {
		// Each group count is one digit, at 240 and 242, with its per-entero count right after it
		// at 241 and 243. The first N of each group get convivencia 1 and the rest get 2: 3 under
		// 75 with a per-entero count of 1 gives 1, 2, 2.
		int numMenos75 = Integer.parseInt(registro.substring(240, 241));
		int numMas75 = Integer.parseInt(registro.substring(242, 243));
		if ((numMenos75 + numMas75) == 0) {
			return;
		}

		List<AscendienteBean> ascendientes = new ArrayList<>();
		
		int numMenos75Porentero = Integer.parseInt(registro.substring(241, 242));
		for (int i = 0; i < numMenos75; ++i) {
			AscendienteBean ascendiente = perceptorBean.createAscendienteBean();
			ascendiente.setAnioNacimiento(1952);
			if (numMenos75Porentero > 0) {
				ascendiente.setConvivencia(1);
				numMenos75Porentero--;
			} else {
				ascendiente.setConvivencia(2);
			}
			ascendientes.add(ascendiente);
		}
		
		int numMas75Porentero = Integer.parseInt(registro.substring(243, 244));
		for (int i = 0; i < numMas75; ++i) {
			AscendienteBean ascendiente = perceptorBean.createAscendienteBean();
			ascendiente.setAnioNacimiento(1941);
			if (numMas75Porentero > 0) {
				ascendiente.setConvivencia(1);
				numMas75Porentero--;
			} else {
				ascendiente.setConvivencia(2);
			}
			ascendientes.add(ascendiente);
		}

		perceptorBean.setValor("ascendientes", ascendientes);
	}
	
	private void traza(String mensaje) {
		// A new formatter is built on each call. Pattern S adds milliseconds, and the C170 prefix
		// marks each line on standard output.
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.S");
		String laTraza = String.format("C170::CalculoRetencionesCICSSrv [%s]: %s", df.format(new Date()), mensaje);
		System.out.println(laTraza);
	}
}
