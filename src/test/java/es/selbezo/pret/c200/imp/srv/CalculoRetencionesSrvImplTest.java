/*
 * Checks the 2020 calculation service on one perceptor read from JSON, with a spouse, two children
 * (one counted whole, one with a disability) and one ascendant living with them. It must validate
 * and yield 12.82 % and 4,487.00.
 */
package es.selbezo.pret.c200.imp.srv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.api.srv.CalculoRetencionesSrv;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * El servicio de cálculo 2020 con un perceptor cargado de JSON.
 */
class CalculoRetencionesSrvImplTest {

	@Test
	void perceptorDeJsonDaTipoEImporte() {
		CalculoRetencionesSrv srv = new CalculoRetencionesSrvImpl();
		PerceptorBean per = srv.createPerceptorBeanFromJson("{\"nifret\":\"B12345674\",\"aperet\":\"EMPRESA DE PRUEBA SL\","
				+ "\"nifper\":\"12345678Z\",\"apeper\":\"PEÑA GARCIA ANA\",\"anoper\":1980,\"situfam\":2,\"nifcon\":\"11111111H\","
				+ "\"retrib\":35000.00,\"cotizaciones\":2200.00,"
				+ "\"descendientes\":[{\"anioNacimiento\":2010,\"porEntero\":true},{\"anioNacimiento\":2018,\"discapacidad\":1}],"
				+ "\"ascendientes\":[{\"anioNacimiento\":1940,\"convivencia\":1}]}");

		// On failure the message lists only the error codes.
		assertTrue(srv.validar(per, false), () -> srv.getErrores(per).stream().map(e -> e.getCodigo()).toList().toString());
		srv.calcular(per);

		// 35,000 × 12.82 % = 4,487.00.
		assertEquals(new BigDecimal("12.82"), per.getValorAsBigDecimal("tipo"));
		assertEquals(new BigDecimal("4487.00"), per.getValorAsBigDecimal("importe"));
	}
}
