/*
 * Stand-in for the Oracle server that holds the loans database: it hands on to an in-memory H2
 * database in Oracle mode, whose tables come from oracle_source.sql beside this file and whose rows
 * come only from what the caller inserts. H2 lacks Oracle's (+) outer join, so the returned
 * Connection, and each Statement it creates, rewrite that form into a LEFT JOIN.
 */
package oracle

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.DriverManager
import java.sql.Statement

class OracleStandIn {

	static Connection connect() {
		def real = DriverManager.getConnection("jdbc:h2:mem:oracle${UUID.randomUUID()};MODE=Oracle")
		real.createStatement().withCloseable { it.execute("RUNSCRIPT FROM 'classpath:oracle/oracle_source.sql'") }
		(Connection) handOn(real, Connection)
	}

	// FROM A a, B b WHERE b.X (+)= a.X AND ... becomes FROM A a LEFT JOIN B b ON b.X = a.X AND ...
	static String outerJoin(String sql) {
		def m = sql =~ /(?is)FROM\s+(\w+\s+\w+)\s*,\s*(\w+\s+\w+)\s+WHERE\s+(\S+\s*\(\+\)\s*=.*)$/
		m.find() ? sql.substring(0, m.start()) + "FROM ${m.group(1)} LEFT JOIN ${m.group(2)} ON ${m.group(3).replace('(+)', '')}" : sql
	}

	private static Object handOn(Object target, Class type) {
		Proxy.newProxyInstance(OracleStandIn.classLoader, [type] as Class[], { Object proxy, Method method, Object[] args ->
			if (args && args[0] instanceof String) {
				args[0] = outerJoin((String) args[0])
			}
			try {
				def result = method.invoke(target, args)
				method.name == 'createStatement' ? handOn(result, Statement) : result
			} catch (InvocationTargetException e) {
				throw e.cause
			}
		} as InvocationHandler)
	}
}
