/*
 * Checks the 2022 module both through main on temporary files and through procesarFicheroXML on a
 * string, and applies one shared set of assertions, comprobarSalida, to either output.
 */
package es.selbezo.pret.c200.mc.c220;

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
 * El módulo de cálculo 2022: sobre ficheros, como se lanza desde la línea de
 * comandos, y sobre una cadena, como lo llama la página de prueba.
 */
class ModuloCalculoTest {

	@TempDir
	Path dir;

	private String entrada() throws Exception {
		return Files.readString(Paths.get(getClass().getResource("/es/selbezo/pret/c200/entrada2022.xml").toURI()),
				StandardCharsets.ISO_8859_1);
	}

	private void ejecutar(String xml) throws Exception {
		Files.writeString(dir.resolve("e.xml"), xml, StandardCharsets.ISO_8859_1);
		ModuloCalculo.main(new String[] { "/E:" + dir.resolve("e.xml"), "/R:" + dir.resolve("r.xml"), "/S:" + dir.resolve("s.xml") });
	}

	private static void comprobarSalida(String salida) {
		assertTrue(salida.split("\n")[1].matches("<AEATRetencionesSalida2022 Sello=\"[0-9A-Z]{12}M\">"), salida);
		List<String> tipos = new ArrayList<>();
		// Matches only elements indented exactly six spaces after a line break, so elements at any
		// other depth are not collected; from "\n      <TipoRetencion>12.82</TipoRetencion>" group
		// 1 is 12.82.
		Matcher m = Pattern.compile("\\n {6}<TipoRetencion>(.*)</").matcher(salida);
		while (m.find()) {
			tipos.add(m.group(1));
		}
		assertEquals(List.of("12.82", "18.70", "8.17"), tipos);
		// This only checks that some element holds 1797.40, not which retenido it belongs to.
		assertTrue(salida.contains("<ImpAnualRetencionesIngresosCuenta>1797.40</"), salida);
	}

	@Test
	void entradaCorrectaDaSalidaSellada() throws Exception {
		ejecutar(entrada());

		assertFalse(Files.exists(dir.resolve("r.xml")));
		comprobarSalida(Files.readString(dir.resolve("s.xml"), StandardCharsets.ISO_8859_1));
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(getClass().getResource("/es/selbezo/pret/c200/xml/xsd/AEATRetenciones2022S.xsd")).newValidator()
				.validate(new StreamSource(dir.resolve("s.xml").toFile()));
	}

	@Test
	void reglaRotaDaSuError() throws Exception {
		ejecutar(entrada().replace("<Nif>22222222J</Nif>", "<Nif>22222222A</Nif>"));

		assertFalse(Files.exists(dir.resolve("s.xml")));
		String errores = Files.readString(dir.resolve("r.xml"), StandardCharsets.ISO_8859_1);
		// The error report is expected with no whitespace between elements; Orden 2 is the
		// retenido whose NIF was changed.
		assertTrue(errores.contains("<Retenido><Nif>22222222A</Nif><Orden>2</Orden><Error><Codigo>R9007</Codigo>"), errores);
	}

	@Test
	void procesarFicheroXMLDevuelveLaSalidaSellada() throws Exception {
		// No files are involved here: the string entry returns the sealed document itself.
		String salida = ModuloCalculo.procesarFicheroXML(entrada());

		comprobarSalida(salida);
		// Asserts that Ñ survives the string path and that the output keeps the six-space
		// indentation the regex in comprobarSalida relies on.
		assertTrue(salida.contains("<ApellidosNombre>PEÑA GARCIA ANA</ApellidosNombre>\n      <AñoNacimiento>1980</AñoNacimiento>"), salida);
	}
}
