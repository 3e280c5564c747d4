/*
 * Defines an SQL function named isc_cast_to_binary that takes exactly one string argument, is
 * typed as returning String, and renders as an SQL CAST to BINARY; HB6Provider registers it on
 * every metadata build.
 */
package com.belvenix.hibernate;

import java.util.List;

import org.hibernate.query.ReturnableType;
import org.hibernate.query.sqm.function.AbstractSqmSelfRenderingFunctionDescriptor;
import org.hibernate.query.sqm.produce.function.FunctionParameterType;
import org.hibernate.query.sqm.produce.function.StandardArgumentsValidators;
import org.hibernate.query.sqm.produce.function.StandardFunctionArgumentTypeResolvers;
import org.hibernate.query.sqm.produce.function.StandardFunctionReturnTypeResolvers;
import org.hibernate.sql.ast.SqlAstTranslator;
import org.hibernate.sql.ast.spi.SqlAppender;
import org.hibernate.sql.ast.tree.SqlAstNode;
import org.hibernate.type.spi.TypeConfiguration;

public class CastToBinaryFunction extends AbstractSqmSelfRenderingFunctionDescriptor {

	public CastToBinaryFunction(TypeConfiguration typeConfiguration) {
      // The return type is the basic type the given type configuration maps to String, so results
      // are read back as String values.
      super("isc_cast_to_binary", StandardArgumentsValidators.exactly(1),
            StandardFunctionReturnTypeResolvers.invariant(typeConfiguration.getBasicTypeForJavaType(String.class)),
            StandardFunctionArgumentTypeResolvers.invariant(FunctionParameterType.STRING)
      );
  }

	@Override
	public void render(SqlAppender sqlAppender, List<? extends SqlAstNode> sqlAstArguments, ReturnableType<?> returnType, SqlAstTranslator<?> walker) {

		// The constructor's validator already enforces one argument during query analysis; this
		// check covers render being reached with any other count.
		if (sqlAstArguments.size() != 1) {
			throw new IllegalArgumentException("ISC_CAST_TO_BINARY function requires exactly one argument");
		}

		// The walker writes the argument's own SQL between the two literals, so an argument
		// translated as t.name comes out as CAST(t.name AS BINARY).
		sqlAppender.appendSql("CAST(");
		sqlAstArguments.get(0).accept(walker);
		sqlAppender.appendSql(" AS BINARY)");
	}
}
