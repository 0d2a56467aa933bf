/*
 * Sustituto (stand-in) de la plataforma del fabricante:
 * es.selbezo.adht.util.api.utilidades.DitDataOutputStreamBean, un DataOutputStream sobre un array de bytes.
 */
package es.selbezo.adht.util.api.utilidades;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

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
}
