<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:n="urn:n" exclude-result-prefixes="n">
	<xsl:template match="/">
		<out>
			<xsl:for-each select="root/item">
				<x><xsl:copy-of select="@n:a"/></x>
				<y><xsl:for-each select="@*"><xsl:copy/></xsl:for-each></y>
			</xsl:for-each>
		</out>
	</xsl:template>
</xsl:stylesheet>
