/*
 * Drives StaxLeerRetenido over entrada2017.xml, first rewritten with one text replacement into a
 * temporary file. Without a perceptor bean, readXml fills getLista with "SURNAME NAME-NIF" for
 * each perceptor of the given payer. With a bean, each readXml call loads one perceptor into that
 * same bean. The call order is crearXMLReader, then preparamosLectura, then one or more
 * readXml(payer index, perceptor index), then cerrarReader.
 */
package es.selbezo.pret.c170.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.selbezo.pret.c170.api.bean.PerceptorBean;
import es.selbezo.pret.c170.imp.bean.PerceptorBeanImpl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StaxLeerRetenidoTest {

	@TempDir
	Path dir;

	/**
	 * With equal empty arguments, replace leaves the text unchanged. The file is rewritten in
	 * ISO-8859-1 so accented names keep their bytes.
	 */
	private FileInputStream abrir(String cambio, String por) throws Exception {
		Path f = dir.resolve("entrada.xml");
		try (InputStream in = getClass().getResourceAsStream("/c170/entrada2017.xml")) {
			Files.write(f, new String(in.readAllBytes(), "ISO-8859-1").replace(cambio, por).getBytes("ISO-8859-1"));
		}
		return new FileInputStream(f.toFile());
	}

	@Test
	void sinModeloCuentaLosRetenidosDeCadaRetenedor() throws Exception {
		StaxLeerRetenido lector = new StaxLeerRetenido();
		try (FileInputStream in = abrir("", "")) {
			// A null bean makes readXml collect names into getLista instead of loading values.
			lector.crearXMLReader(in, null, false, false);
			lector.preparamosLectura();
			lector.readXml(0, 0);
			// Payer 0 has two perceptors, listed in document order.
			assertEquals("[GARCIA PEREZ ANA-12345678Z, MUÑOZ LOPEZ LUIS-X1234567L]", lector.getLista().toString());
			lector.readXml(1, 0);
			// The list is refilled for each payer, so payer 1's single perceptor gives size 1.
			assertEquals(1, lector.getLista().size());
			lector.cerrarReader();
		}
	}

	@Test
	void conModeloRellenaCadaRetenidoSinArrastrarElAnterior() throws Exception {
		StaxLeerRetenido lector = new StaxLeerRetenido();
		PerceptorBean per = new PerceptorBeanImpl();
		// 16.005 is read back as 16.01 at the TIPOA check below, so the value is rounded to two
		// decimals.
		try (FileInputStream in = abrir("<TipoRetencion>16.00", "<TipoRetencion>16.005")) {
			lector.crearXMLReader(in, per, false, true);
			lector.preparamosLectura();
			lector.readXml(0, 0);
			// With a bean, no list is built.
			assertNull(lector.getLista());
			assertEquals("12345678Z", per.getValor("NIFPER"));
			assertEquals(2, per.getDescendientes().size());
			assertTrue(per.getDescendientes().get(0).isPorEntero());
			assertEquals(1940, per.getAscendientes().get(0).getAnioNacimiento());
			assertEquals(new BigDecimal("30000.00"), per.getValor("RETRIB"));

			lector.readXml(0, 1);
			assertEquals("MUÑOZ LOPEZ LUIS", per.getValor("APEPER"));
			assertEquals("A58818501", per.getValor("NIFRET"));
			// The first perceptor had two descendants and this one has none, so the bean's lists
			// are emptied between reads rather than appended to.
			assertEquals(0, per.getDescendientes().size());

			lector.readXml(1, 0);
			assertEquals("B12345674", per.getValor("NIFRET"));
			assertEquals(Boolean.TRUE, per.getValor("CAUSA", 1));
			assertEquals(new BigDecimal("16.01"), per.getValor("TIPOA"));
			// SITUFAM is returned as an integer, not a string.
			assertEquals(3, per.getValor("SITUFAM"));
			lector.cerrarReader();
		}
	}
}
