/*
 * Sustituto (stand-in) de la plataforma del fabricante:
 * es.selbezo.adht.util.api.utilidades.DitDataInputStreamBean, un DataInputStream sobre un array de bytes.
 */
package es.selbezo.adht.util.api.utilidades;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Stream de datos de entrada sobre un array de bytes
 */
public class DitDataInputStreamBean extends DataInputStream {

	public DitDataInputStreamBean(byte[] datos) {
		super(new ByteArrayInputStream(datos));
	}
}
