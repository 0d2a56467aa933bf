package es.selbezo.pret.c200.mc.c231;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
		// This is the same input as c230. Only the third retenido changes, from 9.55 % and 1719.00
		// to 6.33 % and 1139.40.
		es.selbezo.pret.c200.mc.c230.ModuloCalculoTest.probar(dir, ModuloCalculo::main, ModuloCalculo::procesarFicheroXML,
				"6.33", "1139.40");
	}

	/** Causa 11 con préstamo de vivienda y menos retribución que la inicial: la minoración baja el 2 % de la diferencia. */
	@Test
	void causa11ConMenosRetribucionRestaDeLaMinoracion() throws Exception {
		// Each replace must match entrada2023.xml exactly, or the input stays as it was and causa
		// 11 is never exercised. The initial retribution rises to 32000.00, the initial retention
		// and base are dropped, and a minoración of 100.00 is given.
		String entrada = Files.readString(Paths.get(getClass().getResource("/es/selbezo/pret/c200/entrada2023.xml").toURI()),
				StandardCharsets.ISO_8859_1)
				.replace("<Cotizaciones>1950.00</Cotizaciones>", "<Cotizaciones>1950.00</Cotizaciones>\n\t\t\t<PagoPrestamosVivienda/>")
				.replace("<Causa>1</Causa>", "<Causa>11</Causa>")
				.replace("<RetribAnualesIniciales>26000.00</RetribAnualesIniciales>", "<RetribAnualesIniciales>32000.00</RetribAnualesIniciales>")
				.replace("<RetencionAnualInicial>3250.00</RetencionAnualInicial>", "")
				.replace("<BaseRetencion>22000.00</BaseRetencion>", "")
				.replace("<TipoRetencion>12.50</TipoRetencion>", "<TipoRetencion>0.00</TipoRetencion>")
				.replace("<MinimoPersonalFamiliarInicial>6150.00</MinimoPersonalFamiliarInicial>",
						"<MinoracionPrestamosVivienda>100.00</MinoracionPrestamosVivienda>");
		String salida = ModuloCalculo.procesarFicheroXML(entrada);
		// 100 - 2 % * (32000 - 30000)
		assertTrue(salida.contains("<MinoracionPrestamo>60.00</MinoracionPrestamo>"), salida);
	}
}
