<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<!-- an xsl:attribute replaces the literal attribute of the same name; special characters are escaped -->
	<xsl:template match="/">
		<out a="literal" b="{root/item}">
			<xsl:attribute name="a"><xsl:value-of select="string-length(root/item) + 1"/></xsl:attribute>
			<xsl:attribute name="c">&lt;<xsl:value-of select="root/item"/></xsl:attribute>
		</out>
	</xsl:template>
</xsl:stylesheet>
