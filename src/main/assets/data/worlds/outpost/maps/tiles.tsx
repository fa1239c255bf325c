<?xml version="1.0" encoding="UTF-8"?>
<tileset version="1.2" tiledversion="1.2.0" name="terrain" tilewidth="64" tileheight="64" tilecount="2" columns="2">
 <image source="tiles.png" width="128" height="64"/>
 <tile id="1">
  <properties>
   <property name="moveblock" value="true"/>
   <property name="sightblock" value="true"/>
   <property name="adjacents" value="true"/>
  </properties>
 </tile>
</tileset>
