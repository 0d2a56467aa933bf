/*
 * Sustituto (stand-in) de la plataforma del fabricante:
 * es.selbezo.adht.util.api.utilidades.DitDataOutputStreamBean, un DataOutputStream sobre un array de bytes.
 */
package es.selbezo.adht.util.api.utilidades;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stream de datos de salida sobre un array de bytes
 */
public class DitDataOutputStreamBean extends DataOutputStream {

	public DitDataOutputStreamBean() {
		super(new ByteArrayOutputStream());
	}

	/**
	 * @return los bytes escritos
	 */
	public byte[] toByteArray() {
		return ((ByteArrayOutputStream) out).toByteArray();
	}

	/**
	 * Escribe la cadena completada con espacios hasta la longitud.
	 * @param cadena texto
	 * @param longitud longitud del campo
	 * @throws IOException si falla la escritura
	 */
	public void writeString(String cadena, int longitud) throws IOException {
		StringBuilder campo = new StringBuilder(cadena);
		while (campo.length() < longitud) {
			campo.append(' ');
		}
		write(campo.toString().getBytes());
	}
}
