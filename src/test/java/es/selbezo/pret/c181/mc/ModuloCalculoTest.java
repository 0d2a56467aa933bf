/*
 * Runs the July 2018 ModuloCalculo.main on entrada2018.xml copied into a temporary directory.
 * ejecutar writes the input, runs the module and asserts that exactly one of r.xml and s.xml is
 * left before returning that file's text. The valid run checks the seal, the amount and rate of
 * each perceptor, and the output XSD, and it compares the result with procesarFicheroXML. The
 * bad-NIF run checks that only the erring perceptor appears in the errors file.
 */
package es.selbezo.pret.c181.mc;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * El módulo de cálculo 2018 (julio) sobre ficheros, como se lanza desde la línea de comandos.
 */
class ModuloCalculoTest {

	@TempDir
	Path dir;

	private String entrada() throws Exception {
		return Files.readString(Paths.get(getClass().getResource("/es/selbezo/pret/c181/entrada2018.xml").toURI()), ISO_8859_1);
	}

	/** Ejecuta el módulo y devuelve el único fichero que deja, el de salida o el de errores. */
	private String ejecutar(String xml, String deja, String noDeja) throws Exception {
		Files.writeString(dir.resolve("e.xml"), xml, ISO_8859_1);
		ModuloCalculo.main(new String[] { "/E:" + dir.resolve("e.xml"), "/R:" + dir.resolve("r.xml"), "/S:" + dir.resolve("s.xml") });
		// Asserts the other file is absent before reading, so a stray leftover fails the test.
		assertFalse(Files.exists(dir.resolve(noDeja)));
		return Files.readString(dir.resolve(deja), ISO_8859_1);
	}

	@Test
	void entradaCorrectaDaSalidaSelladaConImporteYTipo() throws Exception {
		String salida = ejecutar(entrada(), "s.xml", "r.xml");

		assertTrue(salida.split("\n")[1].matches("<AEATRetencionesSalida2018 Sello=\"[0-9A-Z]{12}M\">"), salida);
		// Each match pairs an amount with the rate on the next line, which is indented six spaces.
		// There is one pair per perceptor, in document order.
		List<String> resultados = Pattern.compile("<ImpAnualRetencionesIngresosCuenta>(.*)</.*\\n {6}<TipoRetencion>(.*)</")
				.matcher(salida).results().map(r -> r.group(1) + " " + r.group(2)).toList();
		// The first perceptor matches the JSON test: 42,000 × 11.90 % = 4,998.00.
		assertEquals(List.of("4998.00 11.90", "4148.80 16.18", "1739.40 8.92"), resultados);
		// validate throws if s.xml breaks the output schema.
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(getClass().getResource("/es/selbezo/pret/c181/xml/xsd/AEATRetenciones2018S.xsd")).newValidator()
				.validate(new StreamSource(dir.resolve("s.xml").toFile()));
		// The string entry point must produce exactly the same text as the file.
		assertEquals(salida, ModuloCalculo.procesarFicheroXML(entrada()));
	}

	@Test
	void nifMalDelSegundoRetenidoDaSuError() throws Exception {
		String errores = ejecutar(entrada().replace("<Nif>20456789Z</Nif>", "<Nif>20456789A</Nif>"), "r.xml", "s.xml");

		// The errors file names the erring perceptor with its order number 2, followed by its
		// R9007 error.
		assertTrue(errores.contains("<Nif>20456789A</Nif>\n      <Orden>2</Orden>\n      <Error>\n        <Codigo>R9007</Codigo>"), errores);
		// The first perceptor has no error, so its NIF must not appear.
		assertFalse(errores.contains("50123456Q"), errores);
	}
}
