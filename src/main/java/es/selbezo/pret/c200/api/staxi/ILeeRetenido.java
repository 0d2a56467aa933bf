package es.selbezo.pret.c200.api.staxi;

import es.selbezo.pret.c200.api.bean.PerceptorBean;

import java.io.FileInputStream;
import java.io.Serializable;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * <b>Descripción:</b> Interfaz que define el comportamiento que
 * deben tener las clases encargadas de leer los
 * retenidos del XML.
 */

public interface ILeeRetenido extends Serializable {

	/**
	 * M&eacute;todo para preparar la lectura de retenidos.
	 */
	void preparamosLectura();

    /**
	 * M&eacute;todo para crear el lector xml.
	 * @param is fichero origen
	 * @param bean PerceptorBean
	 * @param soloCalculos booleano
	 * @param comprobarErrores booleano
	 * @param detectarErrores booleano
	 * @throws XMLStreamException excepci&oacute;n.
	 */
	void crearXMLReader(final FileInputStream is, final PerceptorBean bean, final boolean soloCalculos, final boolean comprobarErrores,
     final boolean detectarErrores) throws XMLStreamException;

    /**
	 * M&eacute;todo para inicializar la lista de retenidos.
	 */
	public void borrarLista();

     /**
	 * M&eacute;todo para cerrar el lector del retenido.
	 */
	public void cerrarReader();

    /**
	 * M&eacute;todo para leer el xml del retenido.
	 * @param valorItEr valor del iterador para el retenedores
	 * @param valorItEd valor del iterador para el retenidos
	 * @throws XMLStreamException excepci&oacute;n.
	 */
	public void readXml(final int valorItEr, final int valorItEd) throws XMLStreamException;

	/**
	 * M&eacute;todo saca lista de retenidos.
	 * @return lista de retenidos.
	 */
	public List<String> getLista();

    /**
	 * M&eacute;todo para saber si se ha encontrado el retendio.
	 * @return booleano.
	 */
	public  boolean encontrado();
}
