/*
 * Runs the 2021 module through its command-line entry on a bundled input copied into a temporary
 * folder, then checks either the sealed output, by XPath and schema, or the error report. valores
 * always reads the first three Retenido elements, so every expected list has three entries in
 * document order.
 */
package es.selbezo.pret.c200.mc.c210;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * El módulo de cálculo 2021 (c210) sobre ficheros, como se lanza desde la línea de comandos.
 * La prueba de c211 la hereda con su módulo y su tipo máximo.
 */
public class ModuloCalculoTest {

	/**
	 * JUnit gives each test its own empty folder, so no r.xml or s.xml is left over from another
	 * test.
	 */
	@TempDir
	Path dir;

	/** Lanza el módulo de la versión. */
	protected void lanzar(String[] args) {
		ModuloCalculo.main(args);
	}

	/** Tipo e importe del retenido cuya regularización supera el tipo máximo (45 %). */
	protected List<String> tipoEImporteMaximos() {
		// Index 0 is the rate and index 1 the annual amount, and both are expected only on the
		// second retenido.
		return List.of("45.00", "72500.00");
	}

	private String entrada() throws Exception {
		return Files.readString(Paths.get(getClass().getResource("/es/selbezo/pret/c200/entrada2021.xml").toURI()),
				StandardCharsets.ISO_8859_1);
	}

	private void ejecutar(String xml) throws Exception {
		Files.writeString(dir.resolve("e.xml"), xml, StandardCharsets.ISO_8859_1);
		// /E names the input, /R the error report and /S the sealed output; the tests expect
		// exactly one of the last two to be written.
		lanzar(new String[] { "/E:" + dir.resolve("e.xml"), "/R:" + dir.resolve("r.xml"), "/S:" + dir.resolve("s.xml") });
	}

	private static List<String> valores(Document doc, String ruta) throws Exception {
		List<String> valores = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {
			// For i = 2 and ruta TipoRetencion this evaluates
			// (//Retenedor/Retenido)[2]/TipoRetencion; a retenido without that element gives an
			// empty string instead of failing.
			valores.add(XPathFactory.newInstance().newXPath().evaluate("(//Retenedor/Retenido)[" + i + "]/" + ruta, doc));
		}
		return valores;
	}

	private Document leer(String fichero) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve(fichero).toFile());
	}

	@Test
	void entradaCorrectaDaSalidaSelladaConTipoEImporte() throws Exception {
		ejecutar(entrada());

		assertFalse(Files.exists(dir.resolve("r.xml")));
		String salida = Files.readString(dir.resolve("s.xml"), StandardCharsets.ISO_8859_1);
		// split("\n")[1] takes the line after the XML prolog, which is the root element, and its
		// seal must be twelve digits or capitals followed by M.
		assertTrue(salida.split("\n")[1].matches("<AEATRetencionesSalida2021 Sello=\"[0-9A-Z]{12}M\">"), salida);
		assertEquals(List.of("13.78", tipoEImporteMaximos().get(0), "12.66"), valores(leer("s.xml"), "TipoRetencion"));
		assertEquals(List.of("4823.00", tipoEImporteMaximos().get(1), "2785.20"),
				valores(leer("s.xml"), "ImpAnualRetencionesIngresosCuenta"));
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(getClass().getResource("/es/selbezo/pret/c200/xml/xsd/AEATRetenciones2021S.xsd")).newValidator()
				.validate(new StreamSource(dir.resolve("s.xml").toFile()));
	}

	@Test
	void retenidoConHijoQueRompeReglasDaSusErroresAnidados() throws Exception {
		ejecutar(entrada().replace("<Nif>12345678Z</Nif>", "<Nif>12345678A</Nif>")
				.replace("<AñoNacimiento>2010</AñoNacimiento>", "<AñoNacimiento>1990</AñoNacimiento>")
				.replace("<Nif>22222222J</Nif>", "<Nif>22222222A</Nif>"));

		assertFalse(Files.exists(dir.resolve("s.xml")));
		// Only the first two retenidos carry R9007. The third has no Error element, so XPath gives
		// an empty string, and R9022 sits under the first retenido's Descendiente.
		assertEquals(List.of("R9007", "R9007", ""), valores(leer("r.xml"), "Error/Codigo"));
		assertEquals(List.of("R9022", "", ""), valores(leer("r.xml"), "Descendiente/Error/Codigo"));
	}
}
