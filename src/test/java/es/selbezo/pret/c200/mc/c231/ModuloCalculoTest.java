package es.selbezo.pret.c200.mc.c231;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * El módulo c231 sobre la entrada 2023 del c230: el tercer retenido tiene la reducción por rendimientos del trabajo de c231.
 */
class ModuloCalculoTest {

	@TempDir
	Path dir;

	@Test
	void entradaCorrectaDaSalidaSelladaYReglaRotaDaErrores() throws Exception {
		es.selbezo.pret.c200.mc.c230.ModuloCalculoTest.probar(dir, ModuloCalculo::main, ModuloCalculo::procesarFicheroXML,
				"6.33", "1139.40");
	}
}
