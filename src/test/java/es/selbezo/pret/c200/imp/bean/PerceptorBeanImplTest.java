/*
 * Tests the 2020 PerceptorBeanImpl. setValor converts its argument to the type of the named field:
 * strings become integers, two-decimal amounts or booleans, and indexed fields take a position.
 * borraDatos resets the fields and the error list to their defaults but keeps the output file and
 * the perceptor count.
 */
package es.selbezo.pret.c200.imp.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.selbezo.pret.c200.api.bean.ErrorValidacionBean.TipoErrorValidacion;
import es.selbezo.pret.c200.api.bean.PerceptorBean;

import java.io.File;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class PerceptorBeanImplTest {

	@Test
	void setValorConvierteSegunElTipoDeLaPartida() {
		PerceptorBean per = new PerceptorBeanImpl();
		// Strings are parsed according to the field's type.
		per.setValor("anoper", "1980");
		// A comma decimal separator is accepted, and the result has scale 2, giving 1234.50.
		per.setValor("retrib", "1234,5");
		// An empty string gives 0.00, not null.
		per.setValor("cotizaciones", "");
		// "1" and "0" give TRUE and FALSE in boolean fields.
		per.setValor("presviv", "1");
		per.setValor("resiceme", "0");
		// A Boolean put into a decimal field is read back as 0.00.
		per.setValor("minopago", Boolean.TRUE);
		// causa is indexed; position 3 is set from the string "true".
		per.setValor("causa", "true", 3);

		assertEquals(1980, per.getValor("anoper"));
		assertEquals(new BigDecimal("1234.50"), per.getValor("retrib"));
		assertEquals(new BigDecimal("0.00"), per.getValor("cotizaciones"));
		assertEquals(Boolean.TRUE, per.getValor("presviv"));
		assertEquals(Boolean.FALSE, per.getValor("resiceme"));
		assertEquals(new BigDecimal("0.00"), per.getValor("minopago"));
		assertEquals(Boolean.TRUE, per.getValor("causa", 3));
	}

	@Test
	void borraDatosBorraLasPartidasYLosErroresPeroNoElEstado() {
		PerceptorBean per = new PerceptorBeanImpl();
		File salida = new File("salida.xml");
		per.setFicheroSalida(salida);
		per.setNumRetenidos(3);
		per.setValor("nifret", "B12345674");
		per.setValor("situfam", 2);
		per.setValor("tipo", new BigDecimal("12.82"));
		per.getDescendientes().add(per.createDescendienteBean());
		per.setValor("causa", Boolean.TRUE, 1);
		// Adds one validation error so the test can show that borraDatos empties the list.
		per.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9007", "NIF", "nifper", -1));

		per.borraDatos();

		// The reset NIF is "00000004G", not empty; integers return to 0, decimals to 0.00 and
		// flags to FALSE.
		assertEquals("00000004G", per.getValor("nifret"));
		assertEquals(0, per.getValor("situfam"));
		assertEquals(new BigDecimal("0.00"), per.getValor("tipo"));
		assertTrue(per.getDescendientes().isEmpty());
		assertEquals(Boolean.FALSE, per.getValor("causa", 1));
		assertTrue(per.getErr().isEmpty());
		// The output file is the same object and the count stays 3.
		assertSame(salida, per.getFicheroSalida());
		assertEquals(3, per.getNumRetenidos());
	}
}
