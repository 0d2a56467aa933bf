package es.selbezo.pret.c181.imp.srv;

import es.selbezo.adht.util.api.ADHT_UTIL_Factory;
import es.selbezo.adht.util.api.utilidades.DitDataInputStreamBean;
import es.selbezo.adht.util.api.utilidades.DitDataOutputStreamBean;
import es.selbezo.pret.c181.api.PRET_C181_Factory;
import es.selbezo.pret.c181.api.bean.AscendienteBean;
import es.selbezo.pret.c181.api.bean.DescendienteBean;
import es.selbezo.pret.c181.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c181.api.bean.PerceptorBean;
import es.selbezo.pret.c181.api.srv.CalculoRetencionesCICSSrv;
import es.selbezo.pret.c181.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c181.imp.bean.ErrorValidacionBeanImpl;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implementación de la clase CalculoRetencionesCICSSrv.
 */
public class CalculoRetencionesCICSSrvImpl implements CalculoRetencionesCICSSrv {

	@Override
	public DitDataOutputStreamBean procesaJDIT(DitDataInputStreamBean datos)
			throws Throwable {
		traza("Leyendo de la COMAREA");
		// primero construyo un Bean con los datos de la COMAREA
		PerceptorBean perceptorBean = leerBeanDeComarea(datos);
		traza("Bean construido");
		if (perceptorBean.getErr().isEmpty()) {
			CalculoRetencionesSrv srv = PRET_C181_Factory
					.getCalculoRetencionesSrv();
			traza("Validando bean");
			if (srv.validar(perceptorBean, true)) {
				// si el bean es valido hay que calcular 
				traza("Calculando resultado");
				srv.calcular(perceptorBean);
				
			}
			else{
				traza("Errores de validación en cálculo:\n\t"+perceptorBean.getErr());
			}
		}
		else{
			traza("Errores de validación en cálculo:\n\t"+perceptorBean.getErr());
		}
		// Devuelvo la máscara con los datos de salida correctos
		return getComareaSalida(perceptorBean);
	}

	/**
	 * Genera la máscara de salida con el resultado del cálculo
	 * @param perceptorBean Bean con el resultado que hay que mapear a la máscara
	 * @return La máscara de salida con el resultado del cálculo
	 */
	private DitDataOutputStreamBean getComareaSalida(
			PerceptorBean perceptorBean) {
		DitDataOutputStreamBean outputStreamBean = ADHT_UTIL_Factory
				.getDOSSrv().getDOS();
		if (perceptorBean.getErr().isEmpty()) {
			try {
				outputStreamBean.writeDouble(perceptorBean.getValorAsBigDecimal(
						"tipo").doubleValue());
				outputStreamBean
						.writeDouble(perceptorBean.getValorAsBigDecimal(
								"importe").doubleValue());
			} catch (IOException e) {
				traza(e.getMessage());
			}
		}
		return outputStreamBean;
	}

	/**
	 * Genera un bean a partir de la máscara de entrada
	 * @param datos Mascara que hay que convertir
	 * @return Bean con los datos de entrada.
	 * @throws IOException si se produce algún error al leer la máscara.
	 */
	private PerceptorBean leerBeanDeComarea(DitDataInputStreamBean datos) throws IOException {
		byte[] b = new byte[500];
		datos.read(b);
		String registro = new String(b);

		// Inicializo un bean
		PerceptorBean perceptorBean = PRET_C181_Factory
				.getCalculoRetencionesSrv().createPerceptorBean();

		registroABean(perceptorBean, registro);

		return perceptorBean;
	}

	/**
	 * Convierte una linea de registro en un bean.
	 * @param perceptorBean Bean con los datos resultantes de la conversión.
	 * @param registro Linea de registro que hay que convertir.
	 */
	private void registroABean(PerceptorBean perceptorBean, String registro) {
		List<ErrorValidacionBeanImpl> erroresRegistro = new ArrayList<ErrorValidacionBeanImpl>();
		// NIF del perceptor
		perceptorBean.setValor("nifper", registro.substring(17, 26));
		// Año al que corresponde la percepción
		perceptorBean.setValor("anoper", registro.substring(152, 156));
		// Ceuta y Melilla
		String ceutaMelilla = registro.substring(151, 152);
		if ("1".equals(ceutaMelilla)) {
			perceptorBean.setValor("resiceme", true);
			perceptorBean.setValor("renceme", true);
		}
		// Disminuciones por discapacidad
		int discapacidad = Integer.parseInt(registro.substring(166, 167));
		switch (discapacidad) {
		case 1:
			perceptorBean.setValor("discaper", 1);
			break;
		case 2:
			perceptorBean.setValor("discaper", 1);
			perceptorBean.setValor("movilper", true);
			break;
		case 3:
			perceptorBean.setValor("discaper", 2);
			break;
		}
		// Situación familiar
		String situacionFamiliar = registro.substring(156, 157);
		perceptorBean.setValor("situfam", situacionFamiliar);
		// En la situación familiar 2 hay que leer el NIF del cónyuge
		if ("2".equals(situacionFamiliar)) {
			perceptorBean.setValor("nifcon", registro.substring(157, 166));
		}
		// Clase de percepción.
		String clave = registro.substring(77, 78);
		if (!"ABC".contains(clave)) {
			perceptorBean
					.setErr(new ErrorValidacionBeanImpl(
							ErrorValidacionBean.TipoErrorValidacion.ERROR, "E1901",
							"Clave de percepción no admitida", "", -1));
		} else if ("A".equals(clave)) {
			perceptorBean.setValor("situper", 1);
			perceptorBean.setValor("contrato",
					Integer.parseInt(registro.substring(167, 168)));
			String movilidadGeografica = registro.substring(169, 170);
			if ("1".equals(movilidadGeografica)) {
				perceptorBean.setValor("movil", true);
			}
		} else if ("B".equals(clave)) {
			// subclave
			String subclave = registro.substring(78, 80);
			if ("01".equals(subclave)) {
				perceptorBean.setValor("situper", 2);
			} else if ("02".equals(subclave)) {
				perceptorBean.setValor("situper", 4);
			} else {
				perceptorBean
						.setErr(new ErrorValidacionBeanImpl(
								ErrorValidacionBean.TipoErrorValidacion.ERROR, "E1902",
								"Subclave de percepción no admitida", "", -1));
			}
		} else {
			perceptorBean.setValor("situper", 3);
		}
		// Reembolsos: una N en cualquiera de los dos campos se rechaza
		if ("N".equals(registro.substring(80, 81))
				|| "N".equals(registro.substring(107, 108))) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(
					ErrorValidacionBean.TipoErrorValidacion.ERROR, "E1903",
					"No se admiten reembolsos", "", -1));
		}
		// Atrasos
		if (Integer.parseInt(registro.substring(147, 151)) != 0) {
			perceptorBean.setErr(new ErrorValidacionBeanImpl(
					ErrorValidacionBean.TipoErrorValidacion.ERROR, "E1904",
					"No se admiten atrasos", "", -1));
		} else {
			// Retribución deriviada del trabajo
			BigDecimal retrib = (new BigDecimal(registro.substring(81, 94)))
					.add(new BigDecimal(registro.substring(108, 121)))
					.movePointLeft(2);
			perceptorBean.setValor("retrib", retrib);
		}
		// Rendimientos irregulares
		BigDecimal irregular1 = (new BigDecimal(registro.substring(170, 183)))
				.movePointLeft(2);
		perceptorBean.setValor("irregular1", irregular1);
		// Cotizaciones a instituciones públicas de previsión
		BigDecimal cotizaciones = (new BigDecimal(registro.substring(183, 196)))
				.movePointLeft(2);
		perceptorBean.setValor("cotizaciones", cotizaciones);
		// Aportaciones a planes de pensiones
		BigDecimal pension = (new BigDecimal(registro.substring(196, 209)))
				.movePointLeft(2);
		perceptorBean.setValor("pension", pension);
		// Anualidades por alimentos
		BigDecimal anualidades = (new BigDecimal(registro.substring(209, 222)))
				.movePointLeft(2);
		perceptorBean.setValor("anualidades", anualidades);
		// Minoración por pagos
		if ("1".equals(registro.substring(254, 255))) {
			perceptorBean.setValor("presviv", true);
		}

		descendientes(perceptorBean, registro);
		ascencientes(perceptorBean, registro);

		if (!erroresRegistro.isEmpty()) {
			for (ErrorValidacionBeanImpl errorValidacionBean : erroresRegistro) {
				perceptorBean.setErr(errorValidacionBean);
			}			
		}
	}

	/**
	 * Lee de la línea de registro los datos relativos a los descendientes,
	 * incluyendo edad
	 * @param perceptorBean Bean con los datos resultantes de la conversión.
	 * @param registro Linea de registro que hay que convertir
	 */
	private void descendientes(PerceptorBean perceptorBean, String registro) {
		// Número de descendientes
		int numDescendietesMenor3 = Integer.parseInt(registro.substring(222,
				223));
		int numDescendientesResto = Integer.parseInt(registro.substring(224,
				226));
		if (numDescendietesMenor3 + numDescendientesResto == 0) {
			return;
		}
		List<DescendienteBean> descendientes = new ArrayList<DescendienteBean>();
		// descendientes
		DescendienteBean bean;
		for (int i = 0; i < numDescendientesResto; i++) {
			bean = perceptorBean.createDescendienteBean();
			bean.setAnioNacimiento(2000);
			descendientes.add(bean);
		}
		for (int i = 0; i < numDescendietesMenor3; i++) {
			bean = perceptorBean.createDescendienteBean();
			bean.setAnioNacimiento(2018);
			descendientes.add(bean);
		}
		// Número de descendientes computados por entero
		int numRestoPorEntero = Integer.parseInt(registro.substring(226, 228));
		int numMenor3PorEntero = Integer
				.parseInt(registro.substring(223, 224));
		boolean porEnteroHijo1 = "1".equals(registro.substring(250, 251));
		descendientes.get(0).setPorEntero(porEnteroHijo1);
		if (porEnteroHijo1
				&& descendientes.get(0).getAnioNacimiento().intValue() == 2000) {
			numRestoPorEntero--;
		} else if (porEnteroHijo1) {
			numMenor3PorEntero--;
		}
		if (descendientes.size() > 1) {
			boolean porEnteroHijo2 = "1".equals(registro.substring(251, 252));
			descendientes.get(1).setPorEntero(porEnteroHijo2);
			if (porEnteroHijo2
					&& descendientes.get(1).getAnioNacimiento().intValue() == 2000) {
				numRestoPorEntero--;
			} else if (porEnteroHijo2) {
				numMenor3PorEntero--;
			}
		}
		if (descendientes.size() > 2) {
			boolean porEnteroHijo3 = "1".equals(registro.substring(252, 253));
			descendientes.get(2).setPorEntero(porEnteroHijo3);
			if (porEnteroHijo3
					&& descendientes.get(2).getAnioNacimiento().intValue() == 2000) {
				numRestoPorEntero--;
			} else if (porEnteroHijo3) {
				numMenor3PorEntero--;
			}
		}
		// El resto de descendientes por entero se marcan en orden
		for (int i = 3; i < numDescendientesResto + numDescendietesMenor3
				&& (numMenor3PorEntero > 0 || numRestoPorEntero > 0); i++) {
			bean = descendientes.get(i);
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
		// 33%
		int total3365 = Integer.parseInt(registro.substring(228, 230));
		int total3365Porentero = Integer.parseInt(registro.substring(230, 232));
		int i = 0;
		while (total3365Porentero > 0) {
			bean = descendientes.get(i);
			if (bean.isPorEntero()) {
				bean.setDiscapacidad(1);
				total3365Porentero--;
				total3365--;
			}
			i++;
		}
		i = 0;
		while (total3365 > 0) {
			bean = descendientes.get(i);
			if (!bean.isPorEntero()) {
				bean.setDiscapacidad(1);
				total3365--;
			}
			i++;
		}
		// Movilidad reducida
		int totalMovilidad = Integer.parseInt(registro.substring(232, 234));
		int totalMovilidadPorentero = Integer.parseInt(registro.substring(234,
				236));
		i = 0;
		while (totalMovilidadPorentero > 0) {
			bean = descendientes.get(i);
			if (bean.isPorEntero() && bean.getDiscapacidad().intValue() == 1) {
				bean.setMovilidadReducida(true);
				totalMovilidadPorentero--;
				totalMovilidad--;
			}
			i++;
		}
		i = 0;
		while (totalMovilidad > 0) {
			bean = descendientes.get(i);
			if (!bean.isPorEntero() && bean.getDiscapacidad().intValue() == 1) {
				bean.setMovilidadReducida(true);
				totalMovilidad--;
			}
			i++;
		}
		// 65%
		int total65 = Integer.parseInt(registro.substring(236, 238));
		int total65Porentero = Integer.parseInt(registro.substring(238, 240));
		i = 0;
		while (total65Porentero > 0) {
			bean = descendientes.get(i);
			if (bean.isPorEntero() && bean.getDiscapacidad().intValue() == 0) {
				bean.setDiscapacidad(2);
				total65Porentero--;
				total65--;
			}
			i++;
		}
		i = 0;
		while (total65 > 0) {
			bean = descendientes.get(i);
			if (!bean.isPorEntero() && bean.getDiscapacidad().intValue() == 0) {
				bean.setDiscapacidad(2);
				total65--;
			}
			i++;
		}
		perceptorBean.setValor("descendientes", descendientes);
	}

	/**
	 * Lee de la línea de registro los datos relativos a los ascendientes
	 * @param perceptorBean Bean con los datos resultantes de la conversión.
	 * @param registro Linea de registro que hay que convertir
	 */
	private void ascencientes(PerceptorBean perceptorBean, String registro) {
		// Número de ascendientes
		int numMenos75 = Integer.parseInt(registro.substring(240, 241));
		int numMas75 = Integer.parseInt(registro.substring(242, 243));
		if (numMenos75 + numMas75 == 0) {
			return;
		}
		List<AscendienteBean> ascendientes = new ArrayList<AscendienteBean>();
		int numMenos75Porentero = Integer
				.parseInt(registro.substring(241, 242));
		AscendienteBean ascendiente;
		for (int i = 0; i < numMenos75; i++) {
			ascendiente = perceptorBean.createAscendienteBean();
			ascendiente.setAnioNacimiento(1953);
			if (numMenos75Porentero > 0) {
				ascendiente.setConvivencia(1);
				numMenos75Porentero--;
			} else {
				ascendiente.setConvivencia(2);
			}
			ascendientes.add(ascendiente);
		}
		int numMas75Porentero = Integer
				.parseInt(registro.substring(243, 244));
		for (int i = 0; i < numMas75; i++) {
			ascendiente = perceptorBean.createAscendienteBean();
			ascendiente.setAnioNacimiento(1942);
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

	/**
	 * Formatea un mensaje y lo saca por pantalla
	 * @param mensaje Mensaje con formato a sacar por pantalla
	 */
	private void traza(String mensaje) {
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.S");
		String laTraza =
				String.format("C181::CalculoRetencionesCICSSrv [%s]: %s",
						df.format(new Date()), mensaje);
		System.out.println(laTraza);
	}

}
