/*
 * Turns a fixed-width text record received through the JDIT bridge into a withholding result.
 * procesaJDIT reads the record, leerBeanDeComarea and registroABean copy fields by position into a
 * PerceptorBean, and descendientes and ascencientes expand the counts at positions 223-244 into
 * lists of child and ancestor beans. The bean is validated and calculated only when parsing
 * recorded no error. getComareaSalida then writes a true flag with tipo and importe as doubles, or
 * a false flag with the error codes. Positions in the comments are 1-based, so position p is
 * substring(p - 1, p).
 */
package es.selbezo.pret.c200.imp.srv;

import es.selbezo.adht.util.api.ADHT_UTIL_Factory;
import es.selbezo.adht.util.api.utilidades.DitDataInputStreamBean;
import es.selbezo.adht.util.api.utilidades.DitDataOutputStreamBean;
import es.selbezo.pret.c200.api.PRET_C200_Factory;
import es.selbezo.pret.c200.api.bean.AscendienteBean;
import es.selbezo.pret.c200.api.bean.DescendienteBean;
import es.selbezo.pret.c200.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.api.srv.CalculoRetencionesCICSSrv;
import es.selbezo.pret.c200.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c200.imp.bean.ErrorValidacionBeanImpl;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Has no fields, so one instance keeps no state between requests.
 */
public class CalculoRetencionesCICSSrvImpl implements CalculoRetencionesCICSSrv {

	public DitDataOutputStreamBean procesaJDIT(DitDataInputStreamBean datos) throws Throwable {
		traza("Leyendo de la COMAREA");
		PerceptorBean perceptorBean = leerBeanDeComarea(datos);

		traza("Bean construido");

		// Errors from the record itself skip validation and calculation, and their codes go
		// straight into the output.
		if (perceptorBean.getErr().isEmpty()) {
			CalculoRetencionesSrv srv = PRET_C200_Factory.getCalculoRetencionesSrv();
			traza("Validando bean");
			if (srv.validar(perceptorBean, true)) {
				traza("Calculando resultado");
				// calcular leaves "tipo" and "importe" in the bean, where the trace and
				// getComareaSalida read them.
				srv.calcular(perceptorBean);

				traza("Resultado:\n\tTipo: " + perceptorBean.getValor("tipo") + "\n\t"
						+ "Importe: " + perceptorBean.getValor("importe"));
			} else {
				traza(perceptorBean.getErr().stream()
						.map((e) -> e.getCodigo() + " " + e.getMensaje() + "\n\t")
						.reduce("Errores de validación en cálculo:\n\t", String::concat));
			}
		} else {
			traza(perceptorBean.getErr().stream()
					.map((e) -> e.getCodigo() + " " + e.getMensaje() + "\n\t")
					.reduce("Errores de validación en registro 190:\n\t", String::concat));
		}
		// The output is built on every path, so the caller always gets a flag first and can tell
		// which payload follows.
		return getComareaSalida(perceptorBean);
	}

	private DitDataOutputStreamBean getComareaSalida(PerceptorBean perceptorBean) throws IOException {
		DitDataOutputStreamBean outputStreamBean = ADHT_UTIL_Factory.getDOSSrv().getDOS();
		// A caller reads one boolean, then two doubles when it is true. In the test client,
		// 30000.00 at 14.94% comes back as 14.94 and 4482.0.
		if (perceptorBean.getErr().isEmpty()) {
			outputStreamBean.writeBoolean(true);
			outputStreamBean.writeDouble(perceptorBean.getValorAsBigDecimal("tipo").doubleValue());
			outputStreamBean.writeDouble(perceptorBean.getValorAsBigDecimal("importe").doubleValue());
		} else {
			outputStreamBean.writeBoolean(false);
			// Each code is followed by ";" and the last one is cut off. For example, E1901 and
			// E1903 give "E1901;E1903;", which becomes "E1901;E1903". The branch runs only with at
			// least one error, so the string is never empty.
			String listaErrores = perceptorBean.getErr().stream()
					.map((e) -> e.getCodigo() + ";")
					.reduce("", String::concat);
			listaErrores = listaErrores.substring(0, listaErrores.length() - 1);
			outputStreamBean.writeString(listaErrores, listaErrores.length());
		}
		return outputStreamBean;
	}

	private PerceptorBean leerBeanDeComarea(DitDataInputStreamBean datos) throws IOException {
		byte[] buffer = new byte[500];
		// new String(buffer) decodes with the platform default charset, so the single-byte offsets
		// below rely on one character per byte.
		datos.read(buffer);
		String registro = new String(buffer);
		PerceptorBean perceptorBean = PRET_C200_Factory.getCalculoRetencionesSrv().createPerceptorBean();
		registroABean(perceptorBean, registro);
		return perceptorBean;
	}

	private void registroABean(PerceptorBean perceptorBean, String registro) {
		List<ErrorValidacionBeanImpl> erroresRegistro = new ArrayList<>();
		// pos 18-26
		perceptorBean.setValor("nifper", registro.substring(17, 26));
		// pos 153-156
		perceptorBean.setValor("anoper", registro.substring(152, 156));

		// pos 152
		String ceutaMelilla = registro.substring(151, 152);
		// Flag "1" at position 152 sets both the residence and the income flag.
		if ("1".equals(ceutaMelilla)) {
			perceptorBean.setValor("resiceme", Boolean.TRUE);
			perceptorBean.setValor("renceme", Boolean.TRUE);
		}

		// pos 167
		int discapacidad = Integer.parseInt(registro.substring(166, 167));
		// Codes 1 and 2 both give discaper 1, and 2 also sets movilper. Code 3 gives discaper 2,
		// and any other digit sets nothing. A non-digit makes parseInt throw, and that propagates
		// out of procesaJDIT.
		switch (discapacidad) {
			case 1:
				perceptorBean.setValor("discaper", 1);
				break;
			case 2:
				perceptorBean.setValor("discaper", 1);
				perceptorBean.setValor("movilper", Boolean.TRUE);
				break;
			case 3:
				perceptorBean.setValor("discaper", 2);
				break;
		}

		// pos 157
		String situacionFamiliar = registro.substring(156, 157);
		perceptorBean.setValor("situfam", situacionFamiliar);
		// Only situation "2" reads the spouse NIF at positions 158-166.
		if ("2".equals(situacionFamiliar)) {
			perceptorBean.setValor("nifcon", registro.substring(157, 166));
		}

		// pos 78
		String clave = registro.substring(77, 78);
		// clave is always one character, so this accepts exactly A, B or C. An unknown key records
		// E1901 but parsing goes on, so the later fields are still read.
		if (!"ABC".contains(clave)) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "E1901",
					"Clave de percepción no admitida", "", -1));
		} else if ("A".equals(clave)) {
			// Key A is the only one that reads the contract digit at 168 and the mobility flag at
			// 170.
			perceptorBean.setValor("situper", 1);
			// pos 168
			perceptorBean.setValor("contrato", Integer.valueOf(Integer.parseInt(registro.substring(167, 168))));
			// pos 170
			String movilidadGeografica = registro.substring(169, 170);
			if ("1".equals(movilidadGeografica)) {
				perceptorBean.setValor("movil", Boolean.TRUE);
			}
		} else if ("B".equals(clave)) {
			// pos 79-80
			String subclave = registro.substring(78, 80);
			// Subclave 01 maps to situper 2, and both 02 and 03 map to 4. Anything else is E1902
			// and leaves situper unset.
			if ("01".equals(subclave)) {
				perceptorBean.setValor("situper", 2);
			} else if ("02".equals(subclave) || "03".equals(subclave)) {
				perceptorBean.setValor("situper", 4);
			} else {
				perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "E1902",
						"Subclave de percepción no admitida", "", -1));
			}
		} else { // C
			perceptorBean.setValor("situper", 3);
		}

		// pos 81
		if ("N".equals(registro.substring(80, 81))
				// pos 108
				|| "N".equals(registro.substring(107, 108))
				// pos 255
				|| "N".equals(registro.substring(254, 255))
				// pos 282
				|| "N".equals(registro.substring(281, 282))) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "E1903",
					"No se admiten reembolsos", "", -1));
		}

		// pos 148-151
		if (Integer.parseInt(registro.substring(147, 151)) != 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(ErrorValidacionBean.TipoErrorValidacion.ERROR, "E1904",
					"No se admiten atrasos", "", -1));
		} else {
			// pos 82 : [82:94]
			BigDecimal retrib = new BigDecimal(registro.substring(81, 94))
					.add(new BigDecimal(registro.substring(108, 121)))
					.add(new BigDecimal(registro.substring(255, 268)))
					.add(new BigDecimal(registro.substring(282, 295)))
					.movePointLeft(2); // le quitamos los 2 decimales
			perceptorBean.setValor("retrib", retrib);
		}

		// pos 171:183
		BigDecimal irregular = new BigDecimal(registro.substring(170, 183)).movePointLeft(2);
		perceptorBean.setValor("irregular2", irregular);

		// pos 184:196
		BigDecimal cotizaciones = new BigDecimal(registro.substring(183, 196)).movePointLeft(2);
		perceptorBean.setValor("cotizaciones", cotizaciones);

		// pos 197:209
		BigDecimal pension = new BigDecimal(registro.substring(196, 209)).movePointLeft(2);
		perceptorBean.setValor("pension", pension);

		// pos 210:222
		BigDecimal anualidades = new BigDecimal(registro.substring(209, 222)).movePointLeft(2);
		perceptorBean.setValor("anualidades", anualidades);

		// pos 254
		if ("1".equals(registro.substring(253, 254))) {
			perceptorBean.setValor("presviv", Boolean.TRUE);
		}

		// Both helpers return early when their counts are zero, and then leave "descendientes" or
		// "ascendientes" unset in the bean.
		descendientes(perceptorBean, registro);
		ascencientes(perceptorBean, registro);

		if (!erroresRegistro.isEmpty()) {
			for (ErrorValidacionBeanImpl errorValidacionBean : erroresRegistro) {
				perceptorBean.setErr(errorValidacionBean);
			}
		}
	}

	private void descendientes(PerceptorBean perceptorBean, String registro) {
		// descendientes
		// en el bean hay que darles AnioNacimiento: /2020/ para los menores de 3 y
		// /2000/ para los demás
		// pos 223:223
		int numDescendietesMenor3 = Integer.parseInt(registro.substring(222, 223));
		// pos 225:226
		int numDescendientesResto = Integer.parseInt(registro.substring(224, 226));
		// Returns before building the list, so the index-0 access below never meets an empty list.
		if (numDescendietesMenor3 + numDescendientesResto == 0) {
			return;
		}

		List<DescendienteBean> descendientes = new ArrayList<>();
		// Older children come first in the list, then those under 3. The flags at 251-253
		// therefore apply to the first three entries in that order.
		for (int i = 0; i < numDescendientesResto; i++) {
			DescendienteBean bean = perceptorBean.createDescendienteBean();
			bean.setAnioNacimiento(2000);
			descendientes.add(bean);
		}
		for (int i = 0; i < numDescendietesMenor3; i++) {
			DescendienteBean bean = perceptorBean.createDescendienteBean();
			bean.setAnioNacimiento(2020);
			descendientes.add(bean);
		}

		// número menores por entero
		// pos 227:228
		int numRestoPorEntero = Integer.parseInt(registro.substring(226, 228));
		// número de menores de 3 por entero
		// pos 224:224
		int numMenor3PorEntero = Integer.parseInt(registro.substring(223, 224));

		// primer menor
		// pos 251:251
		boolean porEnteroHijo1 = "1".equals(registro.substring(250, 251));
		// Each flagged child uses up one "por entero" slot from its own age group, chosen by the
		// birth-year marker.
		descendientes.get(0).setPorEntero(porEnteroHijo1);
		if (porEnteroHijo1 && descendientes.get(0).getAnioNacimiento().intValue() == 2000) {
			numRestoPorEntero--;
		} else if (porEnteroHijo1) {
			numMenor3PorEntero--;
		}
		// segundo menor
		if (descendientes.size() > 1) {
			boolean porEnteroHijo2 = "1".equals(registro.substring(251, 252));
			descendientes.get(1).setPorEntero(porEnteroHijo2);
			if (porEnteroHijo2 && descendientes.get(1).getAnioNacimiento().intValue() == 2000) {
				numRestoPorEntero--;
			} else if (porEnteroHijo2) {
				numMenor3PorEntero--;
			}
		}
		// tercer menor
		if (descendientes.size() > 2) {
			boolean porEnteroHijo3 = "1".equals(registro.substring(252, 253));
			descendientes.get(2).setPorEntero(porEnteroHijo3);
			if (porEnteroHijo3 && descendientes.get(2).getAnioNacimiento().intValue() == 2000) {
				numRestoPorEntero--;
			} else if (porEnteroHijo3) {
				numMenor3PorEntero--;
			}
		}

		// el resto de menores
		for (int i = 3; i < numDescendientesResto + numDescendietesMenor3; i++) {
			if (numMenor3PorEntero > 0 || numRestoPorEntero > 0) {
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
			} else {
				break;
			}
		}

		// total de descendientes > 3 años con discapacidad y sin movilidad reducida
		// pos 229:230
		int total3365 = Integer.parseInt(registro.substring(228, 230));
		// pos 231:232
		int total3365Porentero = Integer.parseInt(registro.substring(230, 232));
		// añadir discapacidad
		// primero por entero
		int i = 0;
		// Children counted "por entero" get disability 1 first, and each one also reduces the
		// overall total. The second loop then spreads what is left over the other children.
		while (total3365Porentero > 0 && i < descendientes.size()) {
			DescendienteBean bean = descendientes.get(i);
			if (bean.isPorEntero()) {
				bean.setDiscapacidad(1);
				total3365Porentero--;
				total3365--;
			}
			i++;
		}
		// añadir discapacidad el resto en corrido
		i = 0;
		while (total3365 > 0 && i < descendientes.size()) {
			DescendienteBean bean = descendientes.get(i);
			if (!bean.isPorEntero()) {
				bean.setDiscapacidad(1);
				total3365--;
			}
			i++;
		}

		// total de descendientes > 3 con discapacidad y con movilidad reducida
		// pos 233:234
		int totalMovilidad = Integer.parseInt(registro.substring(232, 234));
		// pos 235:236
		int totalMovilidadPorentero = Integer.parseInt(registro.substring(234, 236));
		// añadir discapacidad
		// primero por entero
		i = 0;
		// Reduced mobility goes only to children already at disability 1, so this must run after
		// the two loops above. The same order applies: "por entero" children first, then the rest.
		while (totalMovilidadPorentero > 0 && i < descendientes.size()) {
			DescendienteBean bean = descendientes.get(i);
			if (bean.isPorEntero() && bean.getDiscapacidad().intValue() == 1) {
				bean.setMovilidadReducida(true);
				totalMovilidadPorentero--;
				totalMovilidad--;
			}
			i++;
		}
		// añadir movilidad reducida el resto en corrido
		i = 0;
		while (totalMovilidad > 0 && i < descendientes.size()) {
			DescendienteBean bean = descendientes.get(i);
			if (!bean.isPorEntero() && bean.getDiscapacidad().intValue() == 1) {
				bean.setMovilidadReducida(true);
				totalMovilidad--;
			}
			i++;
		}

		// total descendientes de 65 y más años con discapacidad y sin movilidad reducida
		// pos 237:238
		int total65 = Integer.parseInt(registro.substring(236, 238));
		// pos 239:240
		int total65Porentero = Integer.parseInt(registro.substring(238, 240));
		// añadir discapacidad de + de 65
		// primero por entero
		i = 0;
		// Only children still at disability 0 can get level 2. Running after the level-1 loops
		// keeps a child from getting both levels.
		while (total65Porentero > 0 && i < descendientes.size()) {
			DescendienteBean bean = descendientes.get(i);
			if (bean.isPorEntero() && bean.getDiscapacidad().intValue() == 0) {
				bean.setDiscapacidad(2);
				total65Porentero--;
				total65--;
			}
			i++;
		}
		// añadir discapacidad el resto en corrido
		i = 0;
		while (total65 > 0 && i < descendientes.size()) {
			DescendienteBean bean = descendientes.get(i);
			if (!bean.isPorEntero() && bean.getDiscapacidad().intValue() == 0) {
				bean.setDiscapacidad(2);
				total65--;
			}
			i++;
		}

		// A count larger than the matching children is simply left over, because each loop also
		// stops at the end of the list.
		perceptorBean.setValor("descendientes", descendientes);
	}

	private void ascencientes(PerceptorBean perceptorBean, String registro) {
		// numero de ascendientes, AnioNacimiento: /1955/ para los menores de 75,
		// /1944/ para los demás

		// pos 241:241
		int numMenos75 = Integer.parseInt(registro.substring(240, 241));
		// pos 243:243
		int numMas75 = Integer.parseInt(registro.substring(242, 243));
		// Ancestors under 75 come first, then those over 75. In each group the first N, where N is
		// the "por entero" digit, get convivencia 1 and the rest get 2. For example, 3 under 75
		// with digit 1 gives 1, 2, 2.
		if (numMenos75 + numMas75 == 0) {
			return;
		}

		List<AscendienteBean> ascendientes = new ArrayList<>();

		// pos 242:242
		int numMenos75Porentero = Integer.parseInt(registro.substring(241, 242));
		// Se consideran los de menos de 75 años conviviendo
		for (int i = 0; i < numMenos75; i++) {
			AscendienteBean ascendiente = perceptorBean.createAscendienteBean();
			ascendiente.setAnioNacimiento(1955);
			if (numMenos75Porentero > 0) {
				ascendiente.setConvivencia(1);
				numMenos75Porentero--;
			} else {
				ascendiente.setConvivencia(2);
			}
			ascendientes.add(ascendiente);
		}
		// pos 244:244
		int numMas75Porentero = Integer.parseInt(registro.substring(243, 244));
		// Se consideran los de más de 75 años conviviendo
		for (int i = 0; i < numMas75; i++) {
			AscendienteBean ascendiente = perceptorBean.createAscendienteBean();
			ascendiente.setAnioNacimiento(1944);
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
		// A new SimpleDateFormat on each call means concurrent requests never share this
		// formatter, which is not thread-safe.
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.S");
		String laTraza = String.format("c200::CalculoRetencionesCICSSrv [%s]: %s", df.format(new Date()), mensaje);
		Logger.getLogger(this.getClass().getName()).log(Level.INFO, laTraza);
	}
}
