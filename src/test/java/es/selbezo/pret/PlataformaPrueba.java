package es.selbezo.pret;

import es.selbezo.adht.jdit.api.infra.Plataforma;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Ayuda de las pruebas web: la plataforma en un puerto libre, peticiones HTTP y registros CICS. */
public final class PlataformaPrueba {

	private PlataformaPrueba() {
	}

	public static Plataforma arrancar(String... activadores) throws Exception {
		Plataforma plataforma = new Plataforma();
		// Port 0 asks for a free port; the port actually taken is read through getPuerto().
		plataforma.arrancar(0, activadores);
		return plataforma;
	}

	/** Código de estado y cuerpo de la respuesta */
	public static String peticion(Plataforma plataforma, String metodo, String ruta, byte[] cuerpo, String tipo) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + plataforma.getPuerto() + ruta).openConnection();
		con.setRequestMethod(metodo);
		if (cuerpo != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", tipo);
			try (OutputStream out = con.getOutputStream()) {
				out.write(cuerpo);
			}
		}
		int estado = con.getResponseCode();
		ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
		// For status 400 and above the body comes from the error stream, which can be null, hence
		// the check.
		try (InputStream in = estado < 400 ? con.getInputStream() : con.getErrorStream()) {
			if (in != null) {
				in.transferTo(respuesta);
			}
		}
		// ISO-8859-1 maps each byte to one char, whatever the server's encoding; the result reads
		// like "200 Tipo: 4.6<br/>...".
		return estado + " " + respuesta.toString(StandardCharsets.ISO_8859_1);
	}

	/** POST de un formulario con pares nombre, valor */
	public static String formulario(Plataforma plataforma, String ruta, String... pares) throws IOException {
		StringBuilder cuerpo = new StringBuilder();
		// pares must have an even length, or pares[i + 1] goes out of bounds.
		for (int i = 0; i < pares.length; i += 2) {
			// Names are sent unencoded and values UTF-8 percent-encoded, so the body is ASCII and
			// its ISO-8859-1 bytes are the same.
			cuerpo.append(i == 0 ? "" : "&").append(pares[i]).append('=')
					.append(URLEncoder.encode(pares[i + 1], StandardCharsets.UTF_8));
		}
		return peticion(plataforma, "POST", ruta, cuerpo.toString().getBytes(StandardCharsets.ISO_8859_1),
				"application/x-www-form-urlencoded");
	}

	/**
	 * Registro CICS de 500 posiciones: perceptor 12345678Z nacido en 1975, situación familiar 3,
	 * contrato general, con la clave, retribución y cotizaciones en céntimos y un hijo por entero.
	 */
	public static String registro(char clave, long retribucion, long cotizaciones) {
		// Positions are 0-based offsets into 500 chars, and fields not set stay blank. retribucion
		// 3000000 means 30,000.00 euros, written as 13 digits.
		char[] r = new char[500];
		Arrays.fill(r, ' ');
		poner(r, 17, "12345678Z");
		r[77] = clave;
		poner(r, 78, "01");
		poner(r, 81, String.format("%013d", retribucion));
		poner(r, 108, String.format("%013d%026d", 0, 0));
		poner(r, 147, "0000019753");
		poner(r, 166, "01");
		poner(r, 169, String.format("0%013d%013d%013d%013d", 0, cotizaciones, 0, 0));
		poner(r, 222, "0001010000000000000000");
		r[250] = '1';
		poner(r, 251, "00");
		poner(r, 255, String.format("%013d", 0));
		poner(r, 282, String.format("%013d", 0));
		return new String(r);
	}

	/** El registro con «resto» descendientes de 3 o más años, «porEntero» de ellos por entero, y las marcas por entero de los tres primeros. */
	public static String conDescendientes(String registro, int resto, int porEntero, String marcas) {
		// Positions 222 to 227 become "00" plus two 2-digit counts, and 250 to 252 become marcas.
		// marcas must have 3 chars to keep 500 positions, and counts above 99 overflow their
		// digits.
		return registro.substring(0, 222) + String.format("00%02d%02d", resto, porEntero) + registro.substring(228, 250) + marcas
				+ registro.substring(253);
	}

	private static void poner(char[] r, int posicion, String texto) {
		texto.getChars(0, texto.length(), r, posicion);
	}
}
