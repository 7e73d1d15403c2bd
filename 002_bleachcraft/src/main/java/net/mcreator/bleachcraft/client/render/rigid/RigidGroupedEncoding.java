/*
 * Writes rigid templates and actor lists into ByteBuffers using fixed record sizes: 140-byte
 * vertices, 16-bit indices, a 42-slot block of 48-byte cube records, and 960-byte actor slots.
 * schema gates geometry, residentBytes sizes the template upload, and smallestCapacity picks a 16,
 * 32 or 64 slot actor block. The cube and actor writers advance the buffer by their full block
 * size and zero unused slots.
 */
package net.mcreator.bleachcraft.client.render.rigid;

import java.nio.ByteBuffer;
import java.util.List;

/** CPU-side encoding of rigid templates and actors into GPU buffer layouts. */
public final class RigidGroupedEncoding {
   public static final int VERTEX_BYTES=140,ACTOR_BYTES=960,CUBE_BYTES=48,
      MAX_CUBES=42,BONE_COUNT=7;
   public static final int CUBE_BLOCK_BYTES=MAX_CUBES*CUBE_BYTES;
   public static final int POSES_OFFSET=0;
   /**
    * An actor slot holds seven 64-byte bone poses from 0, seven normal blocks from 448, color,
    * light, overlay and mask at 896, then three ids and a pad at 912; the last 32 bytes stay zero.
    */
   public static final int NORMALS_OFFSET=BONE_COUNT*64;
   public static final int META_OFFSET=NORMALS_OFFSET+BONE_COUNT*64;
   public static final int IDS_OFFSET=META_OFFSET+16;
   private RigidGroupedEncoding(){}
   /**
    * Picks the smallest enabled capacity that fits, else 0; for example 20 actors with 32 disabled
    * and 64 enabled gives 64.
    */
   public static int smallestCapacity(int count,boolean c16,boolean c32,boolean c64){
      if(count<1)return 0;if(count<=16&&c16)return 16;if(count<=32&&c32)return 32;
      return count<=64&&c64?64:0;
   }
   public static int align(int offset,int required){
      if(offset<0||required<1)throw new IllegalArgumentException("Invalid uniform alignment");
      // align(20,16) is floorDiv(35,16)*16 = 32; overflow throws ArithmeticException.
      return Math.multiplyExact(Math.floorDiv(Math.addExact(offset,required-1),required),required);
   }

   public static boolean schema(RigidGroupContracts.Template template){
      if(template.cubes().isEmpty()||template.cubes().size()>MAX_CUBES
         ||template.quads().isEmpty()||template.boneCount()>BONE_COUNT)return false;
      for(RigidGroupContracts.Cube cube:template.cubes()){
         if(cube.boneIndex()<0||cube.boneIndex()>=template.boneCount())return false;
      }
      for(RigidGroupContracts.Quad quad:template.quads()){
         // Each quad must name an existing cube, carry that cube's bone, and have normal
         // components of exactly -1, 0 or 1.
         if(quad.cubeIndex()<0||quad.cubeIndex()>=template.cubes().size()
            ||quad.boneIndex()!=template.cubes().get(quad.cubeIndex()).boneIndex()
            ||!axis(quad.normalX())||!axis(quad.normalY())||!axis(quad.normalZ()))return false;
      }
      return true;
   }
   private static boolean axis(float value){return value==-1||value==0||value==1;}

   /** Four vertices plus six 16-bit indices per quad, and the cube block. */
   public static long residentBytes(RigidGroupContracts.Template template){
      // For 10 quads: 10*(560+12)+2016 = 7736 bytes.
      return Math.addExact(Math.multiplyExact(template.quads().size(),4L*VERTEX_BYTES+12L),
         CUBE_BLOCK_BYTES);
   }
   public static void geometry(RigidGroupContracts.Template template,ByteBuffer out){
      if(!schema(template))throw new IllegalArgumentException("Unsupported rigid resident schema");
      for(RigidGroupContracts.Quad quad:template.quads()){
         float u=0,v=0;for(RigidGroupContracts.Vertex vertex:quad.vertices()){u+=vertex.u();v+=vertex.v();}
         // The quad's mean UV, taken over four vertices, is repeated into every vertex record.
         u/=4;v/=4;
         for(RigidGroupContracts.Vertex vertex:quad.vertices()){
            // Position, all-ones color, UV, padding, normal scaled to signed bytes (1 becomes
            // 127), padding, mean UV and a zero int make 56 bytes; corner positions and UVs add 80
            // and the packed index 4, giving 140.
            out.putFloat(vertex.x()).putFloat(vertex.y()).putFloat(vertex.z()).putInt(0xff_ffffff)
               .putFloat(vertex.u()).putFloat(vertex.v()).putLong(0)
               .put((byte)(int)(quad.normalX()*127)).put((byte)(int)(quad.normalY()*127))
               .put((byte)(int)(quad.normalZ()*127)).put((byte)0).putLong(0)
               .putFloat(u).putFloat(v).putInt(0);
            for(RigidGroupContracts.Vertex c:quad.vertices())out.putFloat(c.x()).putFloat(c.y()).putFloat(c.z());
            for(RigidGroupContracts.Vertex c:quad.vertices())out.putFloat(c.u()).putFloat(c.v());
            // Cube index in the low byte, bone above it: cube 5 on bone 2 packs to 517.
            out.putInt(quad.cubeIndex()|quad.boneIndex()<<8);
         }
      }
   }
   public static void indices(RigidGroupContracts.Template template,ByteBuffer out){
      for(int quad=0;quad<template.quads().size();quad++){int base=quad*4;
         // Quad 16383 is the last whose base+3 fits 65535; the short casts keep the unsigned
         // 16-bit pattern.
         if(base+3>0xffff)throw new IllegalArgumentException("Rigid template index overflow");
         // Two triangles per quad, sharing corners base and base+2.
         out.putShort((short)base).putShort((short)(base+1)).putShort((short)(base+2))
            .putShort((short)(base+2)).putShort((short)(base+3)).putShort((short)base);}
   }
   public static void cubes(RigidGroupContracts.Template template,ByteBuffer out){
      // Zeroing first leaves unused cube slots empty; the final reposition skips past all 42
      // slots.
      int start=out.position();zero(out,CUBE_BLOCK_BYTES);out.position(start);
      for(RigidGroupContracts.Cube cube:template.cubes()){
         out.putFloat(cube.pivotX()).putFloat(cube.pivotY()).putFloat(cube.pivotZ()).putFloat(0)
            .putFloat(cube.quaternionX()).putFloat(cube.quaternionY()).putFloat(cube.quaternionZ())
            .putFloat(cube.quaternionW())
            .putInt(cube.rotated()?1:0).putInt(cube.flatX()?1:0).putInt(cube.flatY()?1:0)
            .putInt(cube.flatZ()?1:0);
      }
      out.position(start+CUBE_BLOCK_BYTES);
   }
   public static void actors(List<RigidGroupContracts.Actor>actors,int capacity,ByteBuffer out){
      if((capacity!=16&&capacity!=32&&capacity!=64)||actors.isEmpty()||actors.size()>capacity)
         throw new IllegalArgumentException("Unsupported rigid actor capacity");
      int start=out.position();zero(out,capacity*ACTOR_BYTES);
      for(int i=0;i<actors.size();i++){
         RigidGroupContracts.Actor actor=actors.get(i);
         if(actor.bones().size()>BONE_COUNT)throw new IllegalArgumentException("Too many rigid bones");
         // Mask bit b marks bone b as having trusted normals; bones 0 and 2 give 5.
         int base=start+i*ACTOR_BYTES;int mask=0;
         for(int b=0;b<actor.bones().size();b++){RigidGroupContracts.BonePose pose=actor.bones().get(b);
            out.position(base+b*64);for(float v:pose.position())out.putFloat(v);
            out.position(base+NORMALS_OFFSET+b*64);for(float v:pose.normal())out.putFloat(v);
            if(pose.trustedNormals())mask|=1<<b;}
         out.position(base+META_OFFSET);
         out.putInt(actor.color()).putInt(actor.packedLight()).putInt(actor.overlay()).putInt(mask)
            .putInt(actor.irisIds().entityId()).putInt(actor.irisIds().blockEntityId())
            .putInt(actor.irisIds().itemId()).putInt(0);
      }
      // Slots past actors.size() stay zero, so capacity 32 always consumes 30720 bytes.
      out.position(start+capacity*ACTOR_BYTES);
   }

   private static void zero(ByteBuffer out,int bytes){
      // Longs first, then leftover bytes: 30 bytes is 3 longs and 6 bytes.
      for(int i=0;i<bytes/8;i++)out.putLong(0);
      for(int i=(bytes/8)*8;i<bytes;i++)out.put((byte)0);
   }
}
