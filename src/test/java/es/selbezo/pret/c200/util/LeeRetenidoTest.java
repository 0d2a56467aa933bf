/*
 * Exercises LeeRetenido in two modes: listing the retenidos of each retenedor, and loading one
 * retenido at a time into a PerceptorBean. Each test builds the reader with lector, reads with
 * readXml(retenedor, retenido) using zero-based indexes, and ends with cerrarReader.
 */
package es.selbezo.pret.c200.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.imp.bean.PerceptorBeanImpl;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Los dos modos de LeeRetenido sobre un documento de entrada de 2020
 * (retenedor 1: dos retenidos, el segundo con regularización; retenedor 2: uno).
 */
class LeeRetenidoTest {

	private LeeRetenido lector(PerceptorBean per, boolean soloLeer) throws Exception {
		File entrada = new File(getClass().getResource("/es/selbezo/pret/c200/entrada2020.xml").toURI());
		LeeRetenido lector = new LeeRetenido();
		// The last two flags are always opposite: calculation mode passes true then false, listing
		// mode false then true. preparamosLectura is called before any readXml.
		lector.crearXMLReader(new FileInputStream(entrada), per, false, !soloLeer, soloLeer);
		lector.preparamosLectura();
		return lector;
	}

	@Test
	void soloLecturaDaLosRetenidosDeCadaRetenedor() throws Exception {
		LeeRetenido lector = lector(null, true);
		// In listing mode the second index is 0, yet getLista returns every retenido of the first
		// retenedor as NAME-NIF strings.
		lector.readXml(0, 0);
		assertEquals(List.of("PEÑA GARCIA ANA-12345678Z", "LOPEZ RUIZ LUIS-22222222J"), lector.getLista());
		lector.readXml(1, 0);
		assertEquals(List.of("SANZ PEREZ EVA-33333333P"), lector.getLista());
		lector.cerrarReader();
	}

	@Test
	void calculoCargaCadaRetenidoSinArrastrarElAnterior() throws Exception {
		PerceptorBean per = new PerceptorBeanImpl();
		per.setValor("nifret", "B12345674");
		LeeRetenido lector = lector(per, false);

		lector.readXml(0, 0);
		assertEquals("12345678Z", per.getValor("nifper"));
		assertEquals(1980, per.getValor("anoper"));
		assertEquals(2, per.getValor("situfam"));
		assertEquals("11111111H", per.getValor("nifcon"));
		assertEquals(2, per.getDescendientes().size());
		assertTrue(per.getDescendientes().get(0).isPorEntero());
		assertEquals(1, per.getDescendientes().get(1).getDiscapacidad());
		assertEquals(1940, per.getAscendientes().get(0).getAnioNacimiento());
		// BigDecimal.equals compares scale, so the value must carry two decimals; 35000.0 would
		// not match.
		assertEquals(new BigDecimal("35000.00"), per.getValor("retrib"));

		lector.readXml(0, 1);
		// nifret was set before reading, and readXml does not overwrite it.
		assertEquals("B12345674", per.getValor("nifret"));
		assertEquals("22222222J", per.getValor("nifper"));
		// The first retenido's two descendants must not be carried into the second.
		assertTrue(per.getDescendientes().isEmpty());
		assertEquals(Boolean.TRUE, per.getValor("causa", 1));
		assertEquals(new BigDecimal("10000.00"), per.getValor("percibido"));
		assertEquals(new BigDecimal("20000.00"), per.getValor("basea"));
		assertEquals(new BigDecimal("12.00"), per.getValor("tipoa"));
		assertTrue(lector.encontrado());
		lector.cerrarReader();
	}
}
