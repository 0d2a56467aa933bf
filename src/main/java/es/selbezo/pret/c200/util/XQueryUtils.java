/*
 * Static helpers that compile and run XQuery with a Saxon Processor, using a document node as the
 * context item. Two build the query from an expression string and return either the raw result or
 * its string value. The third loads a query from a classpath resource and binds external variables
 * from "name=value" strings, wrapping failures in RetencionesExcepcion. Each call compiles its
 * query afresh.
 */
package es.selbezo.pret.c200.util;

import es.selbezo.pret.c200.api.exception.RetencionesExcepcion;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

public final class XQueryUtils {

	private XQueryUtils() {
		
	}

	/**
	 * rama is the whole query text, so the result may be a sequence of any length.
	 */
	public static XdmValue execQueryElem(final Processor saxon, final XdmNode doc, final String rama) throws SaxonApiException {
		final XQueryCompiler compiler = saxon.newXQueryCompiler();

		final StringBuilder xqy = new StringBuilder();
		xqy.append("%s");
		final XQueryExecutable exec = compiler.compile(String.format(xqy.toString(), rama));
		
		final XQueryEvaluator query = exec.load();
		query.setContextItem(doc);

		final XdmValue result = query.evaluate();
		return result;
	}

	/**
	 * Wrapping in string() gives one string; for rama "/a/b" the query is string(/a/b). An empty
	 * selection gives "", and more than one item raises SaxonApiException.
	 */
	public static XdmValue execQueryAtom(final Processor saxon, final XdmNode doc, final String rama) throws SaxonApiException {
		final XQueryCompiler compiler = saxon.newXQueryCompiler();

		final StringBuilder xqy = new StringBuilder();
		xqy.append("string(%s)");
		final XQueryExecutable exec = compiler.compile(String.format(xqy.toString(), rama));

		final XQueryEvaluator query = exec.load();
		query.setContextItem(doc);

		final XdmValue result = query.evaluate();
		return result;
	}
	
	public static XdmValue execXQuery(final Processor saxon, final String queryFile, final XdmNode doc, final String... params)
			throws RetencionesExcepcion { 
		final XQueryCompiler compiler = saxon.newXQueryCompiler();
		final XQueryExecutable exec;
		try {
			// Any compile failure, including one from the resource, is wrapped in
			// RetencionesExcepcion.
			exec = compiler.compile(XQueryUtils.class.getClassLoader().getResourceAsStream(queryFile));
		} catch (final Exception e) {
			throw new RetencionesExcepcion(e);
		}
		final XQueryEvaluator query = exec.load();
		// Cada parametro llega como "nombre=valor"
		for (final String param : params) {
			// Every param needs an "="; the limit 2 keeps later "=" in the value, so "a=b=c" binds
			// a to the string "b=c".
			String[] split = param.split("=", 2);
			final XdmValue value = new XdmAtomicValue(split[1]);
			query.setExternalVariable(new QName(split[0]), value);
		}
		final XdmValue result;
		try {
			query.setContextItem(doc);
			result = query.evaluate();
		} catch (SaxonApiException e) {
			throw new RetencionesExcepcion(e);
		}
		return result;
	}
}
