/*
 * Tests the 2016 CalculoRetencionesSrvImpl in this package through the c170 bean and service
 * interfaces, using upper-case value keys. A perceptor read from JSON validates and yields a fixed
 * rate and amount. A NIF with the wrong check letter is rejected with R9007. avisoTipoA is run on
 * both the 2016 and the c170 implementation to show that TIPOA is read as a percentage.
 */
package es.selbezo.pret.c160.imp.srv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.selbezo.pret.c170.api.bean.PerceptorBean;
import es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** El servicio de cálculo 2016 con los beans de c170. */
class CalculoRetencionesSrvImplTest {

	/**
	 * JUnit's default per-method lifecycle builds a new service for each test.
	 */
	private final CalculoRetencionesSrv srv = new CalculoRetencionesSrvImpl();

	@Test
	void perceptorJsonDaTipoEImporte() {
		PerceptorBean per = srv.createPerceptorBeanFromJson("{\"NIFPER\":\"12345678Z\",\"ANOPER\":1975,\"SITUFAM\":3,"
				+ "\"RETRIB\":30000.00,\"COTIZACIONES\":1905.00,\"descendientes\":[{\"anioNacimiento\":2010,\"porEntero\":true}],"
				+ "\"ascendientes\":[{\"anioNacimiento\":1940,\"convivencia\":1}]}");
		// The message supplier only builds the error list when validation fails.
		assertTrue(srv.validar(per, false), () -> srv.getErrores(per).toString());
		srv.calcular(per);
		// 30,000 × 13.33 % = 3,999.00, the amount asserted next.
		assertEquals(new BigDecimal("13.33"), per.getValor("TIPO"));
		assertEquals(new BigDecimal("3999.00"), per.getValor("IMPORTE"));
	}

	@Test
	void nifConLetraErroneaNoValida() {
		PerceptorBean per = srv.createPerceptorBeanFromJson("{\"NIFPER\":\"12345678A\",\"ANOPER\":1975,\"RETRIB\":30000.00}");
		assertFalse(srv.validar(per, false));
		// get(0) relies on the check-letter error being the first one reported.
		assertEquals("R9007", srv.getErrores(per).get(0).getCodigo());
	}

	/** El tipo anterior (TIPOA) está en tanto por ciento: sólo avisa si difiere del retenido entre lo percibido (2016 y 2017). */
	@Test
	void avisoTipoAComparaEnTantoPorCiento() {
		// The same steps run on the 2016 implementation and the c170 implementation.
		for (CalculoRetencionesSrv servicio : new CalculoRetencionesSrv[] {srv, new es.selbezo.pret.c170.imp.srv.CalculoRetencionesSrvImpl()}) {
			PerceptorBean per = servicio.createPerceptorBean();
			per.setValor("REGULARIZACION", Boolean.TRUE);
			per.setValor("CAUSA", Boolean.TRUE, 1);
			per.setValor("PERCIBIDO", new BigDecimal("12000.00"));
			per.setValor("RETENIDO", new BigDecimal("1500.00"));
			// 1,500 retained over 12,000 received is 12.50 %, so TIPOA 12.50 gives no warning;
			// 15.00 differs and gives one.
			per.setValor("TIPOA", new BigDecimal("12.50"));
			assertFalse(servicio.avisoTipoA(per));
			per.setValor("TIPOA", new BigDecimal("15.00"));
			assertTrue(servicio.avisoTipoA(per));
		}
	}
}
