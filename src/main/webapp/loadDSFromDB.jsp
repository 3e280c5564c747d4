<%@ page contentType="text/javascript; charset=UTF-8" %><%@ taglib uri="/WEB-INF/belvenix.tld" prefix="isomorphic" %><%--
  The DataSource of the database table named by the "table" parameter (serverType "sql" on the
  default database, or "hibernate" with serverType=hibernate), written as JS.
--%><isomorphic:loadDSFromDB tableName="${param.table}" serverType="${param.serverType}"/>
