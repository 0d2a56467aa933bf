package es.selbezo.pret.c200.imp.bean;

import es.selbezo.pret.c200.api.bean.DescendienteBean;

/**
 * Clase para mantener los datos de los descendientes.
 */
public class DescendienteBeanImpl implements DescendienteBean {
    
    /**
     * Keep this value fixed unless the serialized form is meant to change.
     */
    private static final long serialVersionUID = 1L;
    
    /** El anio de nacimiento del descendiente. */
    private Integer anioNacimiento;
    
    /** El anio de adopcion del descendiente. */
    private Integer anioAdopcion;
    
    /** El por entero. */
    private boolean porEntero;
    
    /** La discapacidad. */
    private Integer discapacidad;
    
    /** La movilidad reducida. */
    private boolean movilidadReducida;

    /**
     * Nuevo descendiente bean impl.
     * 
     * @param anioNacimiento el anio de nacimiento
     * @param anioAdopcion el anio de adopcion
     * @param porEntero el por entero
     * @param discapacidad la discapacidad
     * @param movilidadReducida la movilidad reducida
     */
    public DescendienteBeanImpl(final Integer anioNacimiento, final Integer anioAdopcion, final boolean porEntero, final Integer discapacidad, final boolean movilidadReducida) {
        // Values are stored as given, with no range or null checks. The three Integer fields may
        // stay null, while the two boolean flags always hold true or false.
        this.anioNacimiento = anioNacimiento;
        this.anioAdopcion = anioAdopcion;
        this.porEntero = porEntero;
        this.discapacidad = discapacidad;
        this.movilidadReducida = movilidadReducida;
    }
    
    @Override
    public Integer getAnioNacimiento() {
        return anioNacimiento;
    }
    
    @Override
    public void setAnioNacimiento(final Integer anioNacimiento) {
        this.anioNacimiento = anioNacimiento;
    }
    
    @Override
    public Integer getAnioAdopcion() {
        return anioAdopcion;
    }
    
    @Override
    public void setAnioAdopcion(final Integer anioAdopcion) {
        this.anioAdopcion = anioAdopcion;
    }
    
    @Override
    public boolean isPorEntero() {
        return porEntero;
    }
    
    @Override
    public void setPorEntero(final boolean porEntero) {
        this.porEntero = porEntero;
    }
    
    @Override
    public Integer getDiscapacidad() {
        return discapacidad;
    }
    
    @Override
    public void setDiscapacidad(final Integer discapacidad) {
        this.discapacidad = discapacidad;
    }
    
    @Override
    public boolean isMovilidadReducida() {
        return movilidadReducida;
    }
    
    @Override
    public void setMovilidadReducida(final boolean movilidadReducida) {
        this.movilidadReducida = movilidadReducida;
    }

    @Override
    public String toString() {
        return "[Nacimiento:" + getAnioNacimiento() + ",Adopci\u00f3n:" + getAnioAdopcion() + ",Por entero:" + isPorEntero() + ",Discapacidad:" + getDiscapacidad() + ",Movilidad:" +
                isMovilidadReducida() + "]";
    }
}
