<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:a="urn:a" xmlns:b="urn:b" exclude-result-prefixes="a">
	<xsl:template match="/">
		<out><b:x/></out>
	</xsl:template>
</xsl:stylesheet>
