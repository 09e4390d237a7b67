/*
 * S3 REPLACEMENT for tries and tests. The npm package s3rver does the real work (buckets and
 * objects on disk, SigV4, presigned URLs). This wrapper only answers the one read s3rver leaves
 * unimplemented and the AWS SDK v1 makes before every upload: the bucket ACL read
 * (GET /{bucket}?acl, from doesBucketExistV2), with the owner's full control.
 *
 * Run: node stubs/s3.js [port] [directory]   (defaults 4568, /tmp/priroto-s3)
 * Keys: S3RVER / S3RVER, region us-east-1, path-style http://127.0.0.1:<port>.
 */
const S3rver = require('s3rver');

const port = Number(process.argv[2] || 4568);
const directory = process.argv[3] || '/tmp/priroto-s3';
const owner = '<Owner><ID>123456789000</ID><DisplayName>S3rver</DisplayName></Owner>';

const server = new S3rver({ port, address: '127.0.0.1', directory, silent: true });
server.middleware.unshift(async (ctx, next) => {
  const bucket = ctx.path.split('/').filter(Boolean);
  if (ctx.method === 'GET' && bucket.length === 1 && 'acl' in ctx.query && (await ctx.store.getBucket(bucket[0]))) {
    ctx.type = 'application/xml';
    ctx.body = '<?xml version="1.0" encoding="UTF-8"?><AccessControlPolicy>' + owner + '<AccessControlList><Grant>'
      + '<Grantee xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:type="CanonicalUser"><ID>123456789000</ID>'
      + '<DisplayName>S3rver</DisplayName></Grantee><Permission>FULL_CONTROL</Permission></Grant></AccessControlList></AccessControlPolicy>';
    return;
  }
  await next();
});
server.run().then(() => console.log(`s3 replacement listening on 127.0.0.1:${port}, data in ${directory}`));
