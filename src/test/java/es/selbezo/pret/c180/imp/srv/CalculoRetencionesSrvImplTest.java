/*
 * Tests the 2018 c180 services through the c181 bean interface, whose value keys are lower case. A
 * perceptor read from JSON yields 13.33 % and 3,999.00, and a wrong NIF check letter yields R9007.
 * The second test starts a platform with only the c180 activator and takes the CICS service from
 * the factory. It feeds that service a 500-position record as bytes and reads back two doubles.
 */
package es.selbezo.pret.c180.imp.srv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.selbezo.adht.jdit.api.infra.Plataforma;
import es.selbezo.adht.util.api.utilidades.DitDataInputStreamBean;
import es.selbezo.pret.PlataformaPrueba;
import es.selbezo.pret.c180.api.PRET_C180_Factory;
import es.selbezo.pret.c180.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c181.api.bean.PerceptorBean;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** Los servicios de cálculo y CICS 2018 (c180) con los beans de c181. */
class CalculoRetencionesSrvImplTest {

	@Test
	void perceptorJsonDaTipoEImporteYNifErroneoSuCodigo() {
		CalculoRetencionesSrv srv = new CalculoRetencionesSrvImpl();
		PerceptorBean per = srv.createPerceptorBeanFromJson("{\"nifper\":\"12345678Z\",\"anoper\":1975,\"situfam\":3,"
				+ "\"retrib\":30000.00,\"cotizaciones\":1905.00,\"descendientes\":[{\"anioNacimiento\":2010,\"porEntero\":true}],"
				+ "\"ascendientes\":[{\"anioNacimiento\":1940,\"convivencia\":1}]}");
		// Same perceptor as the 2016 test: 30,000 × 13.33 % = 3,999.00.
		assertTrue(srv.validar(per, false));
		srv.calcular(per);
		assertEquals(new BigDecimal("13.33"), per.getValorAsBigDecimal("tipo"));
		assertEquals(new BigDecimal("3999.00"), per.getValorAsBigDecimal("importe"));

		PerceptorBean mal = srv.createPerceptorBeanFromJson("{\"nifper\":\"12345678A\",\"anoper\":1975,\"retrib\":30000.00}");
		assertFalse(srv.validar(mal, false));
		assertEquals("R9007", srv.getErrores(mal).get(0).getCodigo());
	}

	@Test
	void comareaDaTipoEImporte() throws Throwable {
		// The CICS service is fetched only after the activator has run. The finally block stops
		// the platform even when an assertion fails.
		Plataforma plataforma = PlataformaPrueba.arrancar("es.selbezo.pret.c180.Activator");
		try {
			// getBytes uses the default charset, which is harmless here because the record is all
			// ASCII digits, letters and spaces.
			DitDataInputStreamBean respuesta = new DitDataInputStreamBean(PRET_C180_Factory.getCalculoRetencionesCICSSrv()
					.procesaJDIT(new DitDataInputStreamBean(PlataformaPrueba.registro('A', 3000000, 190500).getBytes()))
					.toByteArray());
			// The response holds the rate first and then the amount, matching the /testcics
			// servlet's 14.94 and 4482.0.
			assertEquals(14.94, respuesta.readDouble());
			assertEquals(4482.0, respuesta.readDouble());
		} finally {
			plataforma.parar();
		}
	}
}
