<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<!-- each node gets one element carrying its generate-id(); a node of a second document too -->
	<xsl:variable name="other"><x/></xsl:variable>
	<xsl:template match="/">
		<n id="{generate-id()}">
			<xsl:apply-templates select="node()"/>
			<n id="{generate-id($other/x)}"/>
		</n>
	</xsl:template>
	<xsl:template match="*">
		<n id="{generate-id()}">
			<xsl:for-each select="@*"><n id="{generate-id()}"/></xsl:for-each>
			<xsl:apply-templates select="node()"/>
		</n>
	</xsl:template>
	<xsl:template match="text()">
		<n id="{generate-id()}"/>
	</xsl:template>
</xsl:stylesheet>
