<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:u="urn:u" exclude-result-prefixes="u">
	<!-- without copy-namespaces only the namespaces used by the copied names stay -->
	<xsl:template match="/">
		<out>
			<xsl:copy-of select="//b" copy-namespaces="no"/>
			<xsl:copy-of select="root/u:a" copy-namespaces="no"/>
		</out>
	</xsl:template>
</xsl:stylesheet>
