package es.selbezo.pret.c200.mc.c242;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.selbezo.pret.c200.mc.Modulo2024;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * El módulo de cálculo 2024 (c242) sobre ficheros: el tercer retenido lleva la
 * reducción por rendimientos del trabajo mayor desde julio de 2024.
 * Sin fichero de entrada el error va a /R.
 */
class ModuloCalculoTest {

	@TempDir
	Path dir;

	@Test
	void entradaCorrectaDaSalidaSelladaYReglaRotaOEntradaQueNoExisteDanSuError() throws Exception {
		Modulo2024.comprobar(ModuloCalculo::main, ModuloCalculo::procesarFicheroXML, dir,
				List.of("12.82", "18.70", "5.07"), List.of("4487.00", "4940.00", "912.60"));

		// r.xml from the error run is still there. The new message shows it was rewritten, and the
		// module must not create the missing input.
		Files.delete(dir.resolve("e.xml"));
		ModuloCalculo.main(new String[] { "/E:" + dir.resolve("e.xml"), "/R:" + dir.resolve("r.xml"), "/S:" + dir.resolve("s.xml") });

		assertFalse(Files.exists(dir.resolve("e.xml")));
		assertTrue(Files.readString(dir.resolve("r.xml"), StandardCharsets.ISO_8859_1).contains("El fichero de entrada no existe."));
	}
}
