/*
 * Runs the 2020 ModuloCalculo.main on entrada2020.xml copied into a temporary directory and checks
 * the file it leaves. Valid input must give s.xml only, sealed, with three rates and amounts in
 * document order. That file must pass the 2020 output XSD and equal what procesarFicheroXML
 * returns for the same XML. Breaking the second perceptor's NIF check letter must give r.xml only,
 * listing just that perceptor with R9007.
 */
package es.selbezo.pret.c200.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * El módulo de cálculo 2020 sobre ficheros, como se lanza desde la línea de comandos.
 */
class ModuloCalculoTest {

	@TempDir
	Path dir;

	private String entrada() throws Exception {
		return Files.readString(Paths.get(getClass().getResource("/es/selbezo/pret/c200/entrada2020.xml").toURI()),
				StandardCharsets.ISO_8859_1);
	}

	private void ejecutar(String xml) throws Exception {
		// ISO-8859-1 keeps the input's accented names byte for byte.
		Files.writeString(dir.resolve("e.xml"), xml, StandardCharsets.ISO_8859_1);
		ModuloCalculo.main(new String[] { "/E:" + dir.resolve("e.xml"), "/R:" + dir.resolve("r.xml"), "/S:" + dir.resolve("s.xml") });
	}

	private static List<String> valores(String xml, String elemento) {
		List<String> valores = new ArrayList<>();
		// A value must start its own line indented exactly six spaces. (.*) runs greedily to the
		// last "</" on that line.
		Matcher m = Pattern.compile("\\n {6}<" + elemento + ">(.*)</").matcher(xml);
		while (m.find()) {
			valores.add(m.group(1));
		}
		return valores;
	}

	@Test
	void entradaCorrectaDaSalidaSelladaConTipoEImporte() throws Exception {
		ejecutar(entrada());

		assertFalse(Files.exists(dir.resolve("r.xml")));
		String salida = Files.readString(dir.resolve("s.xml"), StandardCharsets.ISO_8859_1);
		assertTrue(salida.split("\n")[1].matches("<AEATRetencionesSalida2020 Sello=\"[0-9A-Z]{12}M\">"), salida);
		// Three perceptors in document order; the first matches the JSON test: 35,000 × 12.82 % =
		// 4,487.00.
		assertEquals(List.of("12.82", "18.70", "12.66"), valores(salida, "TipoRetencion"));
		assertEquals(List.of("4487.00", "4940.00", "2785.20"), valores(salida, "ImpAnualRetencionesIngresosCuenta"));
		// validate throws if s.xml breaks the output schema.
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(getClass().getResource("/es/selbezo/pret/c200/xml/xsd/AEATRetenciones2020S.xsd")).newValidator()
				.validate(new StreamSource(dir.resolve("s.xml").toFile()));

		// The string entry point must produce exactly the same text as the file.
		assertEquals(salida, ModuloCalculo.procesarFicheroXML(entrada()));
	}

	@Test
	void reglaRotaEnElSegundoRetenidoDaSuError() throws Exception {
		// Only the check letter changes, so the XML still fits the schema and the failure is a
		// per-perceptor rule error.
		ejecutar(entrada().replace("<Nif>22222222J</Nif>", "<Nif>22222222A</Nif>"));

		assertFalse(Files.exists(dir.resolve("s.xml")));
		String errores = Files.readString(dir.resolve("r.xml"), StandardCharsets.ISO_8859_1);
		// Here the errors file is indented over several lines and gives the order number 2 before
		// the code.
		assertTrue(errores.contains("<Nif>22222222A</Nif>\n      <Orden>2</Orden>\n      <Error>\n        <Codigo>R9007</Codigo>"), errores);
		// The first perceptor is valid, so its NIF must not appear in the errors file.
		assertFalse(errores.contains("12345678Z"), errores);
	}
}
