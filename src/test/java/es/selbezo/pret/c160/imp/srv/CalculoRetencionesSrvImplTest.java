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

	private final CalculoRetencionesSrv srv = new CalculoRetencionesSrvImpl();

	@Test
	void perceptorJsonDaTipoEImporte() {
		PerceptorBean per = srv.createPerceptorBeanFromJson("{\"NIFPER\":\"12345678Z\",\"ANOPER\":1975,\"SITUFAM\":3,"
				+ "\"RETRIB\":30000.00,\"COTIZACIONES\":1905.00,\"descendientes\":[{\"anioNacimiento\":2010,\"porEntero\":true}],"
				+ "\"ascendientes\":[{\"anioNacimiento\":1940,\"convivencia\":1}]}");
		assertTrue(srv.validar(per, false), () -> srv.getErrores(per).toString());
		srv.calcular(per);
		assertEquals(new BigDecimal("13.33"), per.getValor("TIPO"));
		assertEquals(new BigDecimal("3999.00"), per.getValor("IMPORTE"));
	}

	@Test
	void nifConLetraErroneaNoValida() {
		PerceptorBean per = srv.createPerceptorBeanFromJson("{\"NIFPER\":\"12345678A\",\"ANOPER\":1975,\"RETRIB\":30000.00}");
		assertFalse(srv.validar(per, false));
		assertEquals("R9007", srv.getErrores(per).get(0).getCodigo());
	}
}
