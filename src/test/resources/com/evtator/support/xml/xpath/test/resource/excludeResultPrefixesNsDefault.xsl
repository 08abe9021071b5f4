<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="urn:d" xmlns:p="urn:p" exclude-result-prefixes="#default">
	<xsl:template match="/">
		<p:out><p:x/></p:out>
	</xsl:template>
</xsl:stylesheet>
