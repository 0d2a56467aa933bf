/*
 * Checks the July 2018 c181 calculation service on one perceptor read from JSON. The perceptor has
 * a spouse NIF, family situation 2 and three children counted whole, one adopted and with a
 * disability. It must validate and yield 11.90 % and 4,998.00.
 */
package es.selbezo.pret.c181.imp.srv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.selbezo.pret.c181.api.bean.PerceptorBean;
import es.selbezo.pret.c181.api.srv.CalculoRetencionesSrv;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * El servicio de cálculo 2018 (julio) con un perceptor cargado de JSON.
 */
class CalculoRetencionesSrvImplTest {

	@Test
	void perceptorDeJsonDaTipoEImporte() {
		CalculoRetencionesSrv srv = new CalculoRetencionesSrvImpl();
		PerceptorBean per = srv.createPerceptorBeanFromJson("{\"nifret\":\"B24681355\",\"aperet\":\"CONSTRUCCIONES ARANDA SL\","
				+ "\"nifper\":\"50123456Q\",\"anoper\":1978,\"situfam\":2,\"nifcon\":\"11223344B\",\"retrib\":42000.00,\"cotizaciones\":2650.00,"
				+ "\"descendientes\":[{\"anioNacimiento\":2006,\"porEntero\":true},{\"anioNacimiento\":2012,\"porEntero\":true},"
				+ "{\"anioNacimiento\":2016,\"anioAdopcion\":2017,\"porEntero\":true,\"discapacidad\":1}]}");

		// On failure the message lists only the error codes.
		assertTrue(srv.validar(per, false), () -> srv.getErrores(per).stream().map(e -> e.getCodigo()).toList().toString());
		srv.calcular(per);

		// 42,000 × 11.90 % = 4,998.00.
		assertEquals(new BigDecimal("11.90"), per.getValorAsBigDecimal("tipo"));
		assertEquals(new BigDecimal("4998.00"), per.getValorAsBigDecimal("importe"));
	}
}
