<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<out>
			<xsl:copy-of select="root/item" copy-namespaces="no"/>
			<xsl:copy-of select="root/item/sub" copy-namespaces="no"/>
			<xsl:copy-of select="root/item/sub"/>
		</out>
	</xsl:template>
</xsl:stylesheet>
