/*
 * Runs the 2017 ModuloCalculo.main on a copy of the entrada2017.xml resource in a temporary
 * directory, passing /E: input, /R: errors and /S: output paths. Which file the module leaves
 * shows the outcome: s.xml for valid input and r.xml otherwise. procesarFicheroXML is also called
 * directly on the XML string. The c170 and c181 modules are each launched without arguments in a
 * child JVM to check the exit code and the command-line error text.
 */
package es.selbezo.pret.c170.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** El módulo de cálculo 2017 desde la línea de comandos. */
class ModuloCalculoTest {

	/**
	 * JUnit gives each test a new empty directory, so no test sees files left by another.
	 */
	@TempDir
	Path dir;

	private String ejecutar(String entrada) throws Exception {
		Path e = dir.resolve("entrada.xml");
		Files.write(e, entrada.getBytes(StandardCharsets.ISO_8859_1));
		ModuloCalculo.main(new String[] {"/E:" + e, "/R:" + dir.resolve("r.xml"), "/S:" + dir.resolve("s.xml")});
		// Prefers s.xml and falls back to r.xml. The caller's own existence checks say which file
		// was read.
		Path resultado = Files.exists(dir.resolve("s.xml")) ? dir.resolve("s.xml") : dir.resolve("r.xml");
		return new String(Files.readAllBytes(resultado), StandardCharsets.ISO_8859_1);
	}

	static String entrada() throws Exception {
		// A missing resource gives a null stream, and readAllBytes then throws
		// NullPointerException. ISO-8859-1 keeps the ñ in names byte for byte.
		try (InputStream in = ModuloCalculoTest.class.getResourceAsStream("/c170/entrada2017.xml")) {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	void entradaCorrectaDaSalidaSelladaConTipoEImporte() throws Exception {
		String salida = ejecutar(entrada());
		assertFalse(Files.exists(dir.resolve("r.xml")));
		// The seal is twelve upper-case hex digits followed by M.
		assertTrue(salida.matches("(?s).*<AEATRetencionesSalida2017 Sello=\"[0-9A-F]{12}M\">.*"), salida);
		assertTrue(salida.contains("<ImpAnualRetencionesIngresosCuenta>3435.00</ImpAnualRetencionesIngresosCuenta>"));
		assertTrue(salida.contains("<TipoRetencion>11.45</TipoRetencion>"));
		assertTrue(salida.contains("<TipoRetencion>12.67</TipoRetencion>"));
		// regularización: tipo regularizado
		assertTrue(salida.contains("<TipoRetencion>24.83</TipoRetencion>"));
		assertTrue(salida.contains("<Hijo1>Por entero</Hijo1>"));
	}

	@Test
	void nifConLetraErroneaDaFicheroDeErrores() throws Exception {
		// Changing only the check letter keeps the XML schema-valid, so the failure is a
		// per-perceptor R9007 and not a general error.
		String errores = ejecutar(entrada().replace("X1234567L", "X1234567A"));
		assertFalse(Files.exists(dir.resolve("s.xml")));
		assertTrue(errores.contains("<Nif>X1234567A</Nif>") && errores.contains("<Codigo>R9007</Codigo>"), errores);
	}

	@Test
	void documentoFueraDeEsquemaDaErrorGeneral() throws Exception {
		// Text in a numeric element breaks the schema; the general error quotes the offending
		// value.
		String errores = ejecutar(entrada().replace("<RetribAnuales>22000.00", "<RetribAnuales>mucho"));
		assertTrue(errores.contains("<ErrorGeneral>") && errores.contains("'mucho'"), errores);
	}

	@Test
	void procesarFicheroXMLConservaLasEñes() throws Exception {
		// String in and string out, with no files written.
		assertTrue(ModuloCalculo.procesarFicheroXML(entrada()).contains("<TipoRetencion>24.83</TipoRetencion>"));
	}

	/** c170 y c181 leen el mismo logging.properties: sin él, el error de la línea de comandos no se imprime. */
	@Test
	void sinArgumentosImprimeElErrorDeLineaDeComandos() throws Exception {
		for (String modulo : new String[] {ModuloCalculo.class.getName(), "es.selbezo.pret.c181.mc.ModuloCalculo"}) {
			// Each module runs in its own JVM with this test's classpath. redirectErrorStream
			// merges stderr into stdout, so a single read captures the message.
			Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
					System.getProperty("java.class.path"), modulo).redirectErrorStream(true).start();
			String salida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// Exit code 1 is expected; waitFor is called only after the output has been read to
			// the end.
			assertEquals(1, p.waitFor(), salida);
			assertTrue(salida.contains("0003 /E: Error"), modulo + ": " + salida);
		}
	}
}
