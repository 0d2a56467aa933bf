package es.selbezo.pret.c200.api.staxi;

import es.selbezo.pret.c200.api.bean.PerceptorBean;

import java.io.FileInputStream;
import java.io.Serializable;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * <b>Descripción:</b> Interfaz que define el comportamiento que
 * deben tener las clases encargadas de leer los
 * retenedores del XML.
 */

public interface ILeeRetenedor extends Serializable {

	/**
	 * M&eacute;todo para preparar el camino do lectura de retenedores.
	 */
	void preparamosLectura();

	 /**
	 * M&eacute;todo para crear el lector xml.
	 * @param is fichero origen
	 * @param bean PerceptorBean
	 * @param soloCalculos booleano
	 * @param conEsquema booleano
	 * @param conCabecera booleano
	 * @throws XMLStreamException excepci&oacute;n.
	 */
	void crearXMLReader(final FileInputStream is, final PerceptorBean bean, final boolean soloCalculos, final boolean conEsquema, final boolean conCabecera)
	 throws XMLStreamException;


    /**
	 * M&eacute;todo para cerrar el lector del retenedor.
	 */
	public void cerrarReader();

     /**
	 * M&eacute;todo para leer el xml del retenedor.
	 * @param valorItEr valor del iterador para el retenedores
	 * @throws XMLStreamException excepci&oacute;n.
	 */
	public void readXml(final int valorItEr) throws XMLStreamException;

	/**
	 * M&eacute;todo saca lista de retenedores.
	 * @return lista de retenedores.
	 */
	public List<String> getLista();

}
